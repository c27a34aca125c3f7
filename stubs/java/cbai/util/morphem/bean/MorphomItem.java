/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.morphem.bean;

import lombok.Data;

/** One morpheme: the text as written and its katakana reading ("*" when unknown). */
@Data
public class MorphomItem {

    private String surface;

    private String kana;
}
