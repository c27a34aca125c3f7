/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** An .xlsx workbook bound to a file (Apache POI XSSF). */
public class ExcelUtil implements AutoCloseable {

    private final File file;
    private final Workbook workbook;

    /** With create a new empty workbook, otherwise the workbook read from the file. */
    public ExcelUtil(File file, boolean create) throws IOException {
        this.file = file;
        if (create) {
            workbook = new XSSFWorkbook();
        } else {
            try (InputStream in = new FileInputStream(file)) {
                workbook = new XSSFWorkbook(in);
            }
        }
    }

    public Sheet createSheet(String name) {
        return workbook.createSheet(name);
    }

    private static Cell getOrCreateCell(Sheet sheet, int col, int row) {
        Row r = sheet.getRow(row);
        if (r == null) {
            r = sheet.createRow(row);
        }
        Cell c = r.getCell(col);
        if (c == null) {
            c = r.createCell(col);
        }
        return c;
    }

    /** Sets a string value (null leaves the cell blank), creating the row and cell as needed. */
    public static void setCellStringValue(Sheet sheet, int col, int row, String value) {
        getOrCreateCell(sheet, col, row).setCellValue(value);
    }

    public void setCellStyles(Sheet sheet, int col, int row, CellStyle style) {
        getOrCreateCell(sheet, col, row).setCellStyle(style);
    }

    /** Bold font on a light grey fill, thin borders. */
    public ExcelStyle getDefaultHeaderCellStyle() {
        ExcelStyle style = new ExcelStyle();
        style.getFont().setBold(true);
        style.setFillColorIndex(IndexedColors.GREY_25_PERCENT.index);
        style.setBorder(BorderStyle.THIN);
        return style;
    }

    /** Thin borders. */
    public ExcelStyle getDefaultDataCellStyle() {
        ExcelStyle style = new ExcelStyle();
        style.setBorder(BorderStyle.THIN);
        return style;
    }

    public CellStyle createCellStyle(ExcelStyle excelStyle) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(excelStyle.getFont().isBold());
        if (excelStyle.getFont().getColorIndex() != null) {
            font.setColor(excelStyle.getFont().getColorIndex());
        }
        style.setFont(font);
        if (excelStyle.getFillColorIndex() != null) {
            style.setFillForegroundColor(excelStyle.getFillColorIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        style.setBorderTop(excelStyle.getBorder());
        style.setBorderBottom(excelStyle.getBorder());
        style.setBorderLeft(excelStyle.getBorder());
        style.setBorderRight(excelStyle.getBorder());
        return style;
    }

    /** Writes the workbook to the file. */
    public void save() throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
    }

    @Override
    public void close() throws IOException {
        workbook.close();
    }
}
