/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.db.define.reader;

import cbai.util.db.define.FieldBean;
import cbai.util.db.define.TableBean;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the table list workbook that TableCacheUtil.cache2Excel writes: sheet {@code table_list},
 * a header row, then one row per field with table type, table logical/physical name, field
 * logical/physical name, type, length, decimals, key ({@code Y}), not null ({@code ○}), comment.
 * Rows are grouped into tables by physical table name, in the order the tables first appear.
 * Empty cells are read as null (cache2Excel writes null values as empty cells).
 */
public class A5TableBeanReader implements ITableBeanReader {

    private static final String SHEET_NAME = "table_list";

    private final String xlsxPath;

    public A5TableBeanReader(String xlsxPath) {
        this.xlsxPath = xlsxPath;
    }

    @Override
    public List<TableBean> readTableList() throws Exception {
        Map<String, TableBean> tables = new LinkedHashMap<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(new File(xlsxPath), null, true)) {
            Sheet sheet = workbook.getSheet(SHEET_NAME);
            if (sheet == null) {
                throw new IllegalArgumentException("sheet '" + SHEET_NAME + "' not found in " + xlsxPath);
            }
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                String[] v = new String[11];
                for (int c = 0; c < v.length; c++) {
                    String s = formatter.formatCellValue(row.getCell(c)).trim();
                    v[c] = s.isEmpty() ? null : s;
                }
                if (v[2] == null) {
                    continue;
                }
                TableBean table = tables.get(v[2]);
                if (table == null) {
                    table = new TableBean();
                    table.setTableType(v[0] == null ? TableBean.TableType.TABLE : TableBean.TableType.valueOf(v[0].toUpperCase()));
                    table.setTableFullName(v[1]);
                    table.setTableName(v[2]);
                    tables.put(v[2], table);
                }
                FieldBean field = new FieldBean();
                field.setFieldFullName(v[3]);
                field.setFieldName(v[4]);
                field.setType(v[5]);
                field.setLen(v[6]);
                field.setDotLen(v[7]);
                field.setKey("Y".equalsIgnoreCase(v[8]));
                field.setNotNull("○".equals(v[9]));
                field.setComment(v[10]);
                table.getFieldList().add(field);
            }
        }
        return new ArrayList<>(tables.values());
    }
}
