/*
 * One analyzed Japanese token with its hiragana reading and romaji, or, when crlf is true, a
 * line-break marker.
 */
package cbai.web.app.japanese_study.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class JapaneseItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 平假名
     */
    private String hiragana;

    /**
     * 罗马音
     */
    private String roma;

    /**
     * 原单词
     */
    private String origin;

    private boolean crlf = false;

}
