/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.excel;

import lombok.Data;

/** The font part of an {@link ExcelStyle}. */
@Data
public class ExcelFont {

    private boolean bold;

    /** An IndexedColors index; null keeps the default (automatic) colour. */
    private Short colorIndex;

    public void setColorIndex(short colorIndex) {
        this.colorIndex = colorIndex;
    }
}
