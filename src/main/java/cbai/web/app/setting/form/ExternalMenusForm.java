/*
 * Form bound to the menu settings screen; it holds the editable rows and the selected row's index
 * on top of the fields inherited from BaseForm, such as the project id.
 */
package cbai.web.app.setting.form;

import cbai.web.app.common.dto.MenuDto;
import cbai.web.app.common.form.BaseForm;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper=true)
public class ExternalMenusForm extends BaseForm {
	private static final long serialVersionUID = 1L;
	
	private Integer selectedRowIndex;
	private List<MenuDto> externalMenuList;
}
