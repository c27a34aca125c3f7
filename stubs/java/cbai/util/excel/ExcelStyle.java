/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.excel;

import lombok.Data;
import org.apache.poi.ss.usermodel.BorderStyle;

/** A small cell style description that {@link ExcelUtil#createCellStyle(ExcelStyle)} turns into a POI CellStyle. */
@Data
public class ExcelStyle {

    private ExcelFont font = new ExcelFont();

    /** An IndexedColors index for a solid fill; null for no fill. */
    private Short fillColorIndex;

    /** The border on all four sides. */
    private BorderStyle border = BorderStyle.NONE;
}
