/*
 * Saves a list of table definitions and their fields to a cache file in one of three forms. These
 * are Java object serialization through FileUtil, JSON through the Spring-injected ObjectMapper,
 * or an Excel sheet. The Excel form writes a header row and then one row per field. It repeats the
 * table columns on every row but shows them in white font after the first row of each table. Only
 * the Excel method is synchronized, so two calls to it on the same bean run one at a time.
 */
package cbai.web.app.common.util;

import cbai.util.FileUtil;
import cbai.util.db.define.FieldBean;
import cbai.util.db.define.TableBean;
import cbai.util.excel.ExcelFont;
import cbai.util.excel.ExcelStyle;
import cbai.util.excel.ExcelUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TableCacheUtil {

    @Autowired
    private ObjectMapper objectMapper;

    // 将表、字段信息缓存起来（对象文件）
    public void cache2ObjFile(List<TableBean> tableList, File cacheFile) throws Exception {
        FileUtil.writeObjectToFile(tableList, cacheFile);
    }

    // 将表、字段信息缓存起来（json文件）
    public void cache2Json(List<TableBean> tableList, File cacheFile) throws Exception {
        objectMapper.writeValue(cacheFile, tableList);
    }

    // 将表、字段信息缓存起来（Excel文件）
    public synchronized void cache2Excel(List<TableBean> tableList, File cacheFile) throws Exception {
        // The old file is removed first so the workbook is built fresh. The result of delete is
        // not checked.
        if (cacheFile.exists()) {
            cacheFile.delete();
        }

        // Try-with-resources closes ExcelUtil even if writing fails. save is only reached once
        // every row has been written.
        try (ExcelUtil excelUtil = new ExcelUtil(cacheFile, true)) {
            Sheet sheet = excelUtil.createSheet("table_list");
            
            // Row 0 is the header. Each header call advances colIndex, so after the 11 labels it
            // equals 11.
            int rowIndex = 0;
            int colIndex = 0;
            
            ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, "表类型");
            ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, "表论理名");
            ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, "表物理名");
            ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, "项目论理名");
            ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, "项目物理名");
            ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, "项目数据类型");
            ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, "项目长度");
            ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, "项目小数");
            ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, "项目主键");
            ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, "项目非空");
            ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, "项目备注");

            // The header width is kept so the same 11 columns are styled on every data row and
            // auto-sized at the end.
            int headerCols = colIndex;
            
            // 标题行样式
            CellStyle headerStyle = excelUtil.createCellStyle(excelUtil.getDefaultHeaderCellStyle());
            for (int i = 0; i < headerCols; i++) {
                excelUtil.setCellStyles(sheet, i, rowIndex, headerStyle);
            }
            
            // 数据样式
            CellStyle cellStyle = excelUtil.createCellStyle(excelUtil.getDefaultDataCellStyle());
            
            // 同一张表的其余行的样式
            ExcelStyle whiteFontStyle = excelUtil.getDefaultDataCellStyle();
            // cellStyle was created before this font change, so ordinary data cells keep the
            // default font colour.
            ExcelFont font = whiteFontStyle.getFont();
            font.setColorIndex(IndexedColors.WHITE.index);
            CellStyle whiteFontCellStyle = excelUtil.createCellStyle(whiteFontStyle);

            for (TableBean tb : tableList) {
                
                // Counts the rows of the current table from 1, so the table's first row can be
                // told from the rest.
                int fieldIndex = 0;
                for (FieldBean fb : tb.getFieldList()) {
                    // rowIndex carries on across tables. A table with 3 fields fills rows 1 to 3,
                    // and the next table starts at row 4. A table with no fields adds no rows.
                    rowIndex++;
                    fieldIndex++;
                    colIndex = 0;
                    ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, tb.getTableType().name());
                    ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, tb.getTableFullName());
                    ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, tb.getTableName());
                    ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, fb.getFieldFullName());
                    ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, fb.getFieldName());
                    ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, fb.getType());
                    ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, fb.getLen());
                    ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, fb.getDotLen());
                    // Key fields are marked "Y" and non-null fields "○". Other fields leave the
                    // cell empty.
                    ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, fb.isKey() ? "Y" : "");
                    ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, fb.isNotNull() ? "○" : "");
                    ExcelUtil.setCellStringValue(sheet, colIndex++, rowIndex, fb.getComment());
                    
                    // 若是当前表的第二行以后，前三列（表信息）用whiteFontCellStyle（白色字体）；否则，用cellStyle
                    for (int i = 0; i < headerCols; i++) {
                        // Columns 0 to 2 hold the table type and names. From a table's second
                        // field row on, they are written in white font. With 3 fields, rows 2 and
                        // 3 still hold the table values, but in white.
                        if (fieldIndex > 1 && i <= 2) {
                            excelUtil.setCellStyles(sheet, i, rowIndex, whiteFontCellStyle);
                        } else {
                            excelUtil.setCellStyles(sheet, i, rowIndex, cellStyle);
                        }
                    }
                }
            }
            
            for (int i = 0; i < headerCols; i++) {
                // Auto-sizing runs after all rows exist, so the widths fit the data as well as the
                // headers.
                sheet.autoSizeColumn(i);
            }
            
            excelUtil.save();
        }
    }
}
