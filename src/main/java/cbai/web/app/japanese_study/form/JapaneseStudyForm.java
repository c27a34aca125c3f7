/*
 * Serializable form bean carrying a Chinese and a Japanese text input; Lombok @Data generates its
 * accessors.
 */
package cbai.web.app.japanese_study.form;

import java.io.Serializable;

import lombok.Data;

@Data
public class JapaneseStudyForm implements Serializable {

    private static final long serialVersionUID = 1L;

    private String chineseInput;
    private String japaneseInput;
}
