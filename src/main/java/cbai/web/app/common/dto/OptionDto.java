/*
 * A value and display text pair, used as a sub-option of OperationDto; Lombok adds accessors and
 * both constructors.
 */
package cbai.web.app.common.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OptionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    private String text;
}
