/*
 * One menu link (shown text, URL and comment); Lombok adds accessors and both an empty and an
 * all-field constructor.
 */
package cbai.web.app.common.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MenuDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 显示文本 */
    private String text;

    /** 链接 */
    private String url;

    /** 说明 */
    private String comment;
}
