/*
 * Form bean that carries the selected operation id and the execution log text; Lombok-generated
 * equality also compares the BaseForm fields.
 */
package cbai.web.app.fileconvert.form;

import cbai.web.app.common.form.BaseForm;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class FileConvertForm extends BaseForm {

    private static final long serialVersionUID = 1L;
    /**
     * 操作ID
     */
    private String operationId;
    /**
     * 执行日志
     */
    private String outLog;
}
