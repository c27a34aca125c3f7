/*
 * Serves a settings screen where a project's list of menu rows (URL, text, comment) is loaded,
 * edited row by row and saved. The GET handler builds the form from the service. Each POST to the
 * same path is routed by its method parameter: save, add, delete, moveUp or moveDown. The rows and
 * the selected index travel inside the submitted form, so add, delete and the two move handlers
 * change only that bound copy and return just the tableForm fragment. Only save hands rows to the
 * service, after dropping rows whose three fields are all empty.
 */
package cbai.web.app.setting.controller;

import cbai.util.StringUtils;
import cbai.web.app.common.dto.MenuDto;
import cbai.web.app.common.services.ExternalMenusService;
import cbai.web.app.setting.form.ExternalMenusForm;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 外部URL設定
 */
@RequestMapping("/admin/externalMenus/")
@Controller
public class ExternalMenusController {
	private static final Logger log = LoggerFactory.getLogger(ExternalMenusController.class);

	@Autowired
	private ExternalMenusService externalMenusService;

	/**
	 * 画面数据
	 * 
	 * @param model model
	 * @param projectId プロジェクトID
	 * @return ビュー
	 */
	@GetMapping("/detail")
	public String admin(
			Model model,
			@RequestParam(value="projectId",required=false,defaultValue="${toolbox.default-project-id}") String projectId
			) {

		// The form is built fresh here, and the project id comes from the request parameter or,
		// when that is absent, from the configured default property.
		ExternalMenusForm form = new ExternalMenusForm();
		form.setProjectId(projectId);
		
		List<MenuDto> externalMenus = externalMenusService.getExternalMenus(projectId);
		form.setExternalMenuList(externalMenus);	

		model.addAttribute("form", form);	

		return "externalMenus/detail";
	}

	/**
	 * 保存处理
	 * 
	 * @param model model
	 * @param form 画面form
	 * @return tableForm
	 */
	@PostMapping(value="/detail",params="method=save")
	public String save(Model model,@ModelAttribute(name="form") ExternalMenusForm form) {
		// Binding leaves the list null when no row fields were posted; replacing it with an empty
		// list lets the later steps run without a null check.
		if(form.getExternalMenuList() == null) {
			form.setExternalMenuList(new ArrayList<MenuDto>());
		}
		List<MenuDto> externalMenus = form.getExternalMenuList();
		
		//空行削除
		removeEmptyRow(externalMenus);
		
		// Rows reach the service in their current list order, so the positions set by moveUp and
		// moveDown are what gets stored.
		externalMenusService.saveExternalMenus(form.getProjectId(), externalMenus);
		
		return "externalMenus/detail :: tableForm";
	}

	/**
	 * 追加处理
	 * 
	 * @param form 画面form
	 * @return tableForm
	 */
	@PostMapping(value="/detail",params="method=add")
	public String add(@ModelAttribute(name="form") ExternalMenusForm form) {
		if(form.getExternalMenuList() == null) {
			form.setExternalMenuList(new ArrayList<MenuDto>());
		}
		List<MenuDto> externalMenus = form.getExternalMenuList();
		// The new row starts with empty fields; if it is saved without being filled in,
		// removeEmptyRow drops it again.
		externalMenus.add(new MenuDto());


		return "externalMenus/detail :: tableForm";
	}

	/**
	 * 削除処理
	 * 
	 * @param form 画面form
	 * @param rowIndex 削除対象の行番号
	 * @return tableForm
	 */
	@PostMapping(value="/detail",params="method=delete")
	public String delete(@ModelAttribute(name="form") ExternalMenusForm form,@RequestParam("rowIndex") Integer rowIndex) {
		if(form.getExternalMenuList() == null) {
			form.setExternalMenuList(new ArrayList<MenuDto>());
		}
		List<MenuDto> externalMenus = form.getExternalMenuList();
		
		// A missing index or one outside 0..size-1 leaves the list unchanged; with 3 rows,
		// rowIndex 3 or -1 is ignored.
		if(rowIndex == null || rowIndex < 0 || rowIndex > externalMenus.size() - 1) {
			return "externalMenus/detail :: tableForm";
		}
		
		// intValue() makes this List.remove(int), which removes by position; passing the Integer
		// would call remove(Object) and search for an equal element instead.
		externalMenus.remove(rowIndex.intValue());
		
		// Once no rows remain no index can be valid, so the selection is cleared.
		if(externalMenus.isEmpty()) {
			form.setSelectedRowIndex(null);
		}
		

		return "externalMenus/detail :: tableForm";
	}

	/**
	 * 上へ処理
	 * 
	 * @param form 画面form
	 * @return tableForm
	 */
	@PostMapping(value="/detail",params="method=moveUp")
	public String moveUp(@ModelAttribute(name="form") ExternalMenusForm form) {
		if(form.getExternalMenuList() == null) {
			form.setExternalMenuList(new ArrayList<MenuDto>());
		}
		List<MenuDto> externalMenus = form.getExternalMenuList();
		Integer selectIndex = form.getSelectedRowIndex();
		
		// Row 0 cannot move up, so only indexes 1..size-1 are acted on.
		if(selectIndex == null || selectIndex <= 0 || selectIndex > externalMenus.size() - 1) {
			return "externalMenus/detail :: tableForm";
		}

		int preIndex = selectIndex - 1;
		// Removing the row and reinserting it one slot earlier swaps it with its upper neighbour;
		// with [A,B,C] and 2 selected, the result is [A,C,B].
		MenuDto menuDto = externalMenus.remove(selectIndex.intValue());
		
		externalMenus.add(preIndex, menuDto);
		
		// The selection follows the moved row, so repeated presses keep moving the same row.
		form.setSelectedRowIndex(preIndex);
		
		return "externalMenus/detail :: tableForm";
	}
	
	/**
	 * 下へ処理
	 * 
	 * @param form 画面form
	 * @return tableForm
	 */
	@PostMapping(value="/detail",params="method=moveDown")
	public String moveDown(@ModelAttribute(name="form") ExternalMenusForm form) {
		if(form.getExternalMenuList() == null) {
			form.setExternalMenuList(new ArrayList<MenuDto>());
		}
		List<MenuDto> externalMenus = form.getExternalMenuList();
		Integer selectIndex = form.getSelectedRowIndex();
		
		// The last row, at size-1, cannot move down; with 3 rows, an index of 2 or more returns
		// the list unchanged.
		if(selectIndex == null || selectIndex >= externalMenus.size() - 1) {
			return "externalMenus/detail :: tableForm";
		}

		int nextIndex = selectIndex + 1;
		// After removal the list is one shorter, so inserting at selectIndex+1 puts the row just
		// after its old lower neighbour; [A,B,C] with 0 selected becomes [B,A,C].
		MenuDto menuDto = externalMenus.remove(selectIndex.intValue());
		
		externalMenus.add(nextIndex, menuDto);
		
		form.setSelectedRowIndex(nextIndex);
		
		return "externalMenus/detail :: tableForm";
	}
	
	//空行削除
	private void removeEmptyRow(List<MenuDto> externalMenus) {
		// Walking from the end keeps the indexes of unvisited rows stable when a row is removed;
		// walking forward would skip the row after each removal.
		for (int i = externalMenus.size() - 1; i >= 0; i--) {
			MenuDto menu = externalMenus.get(i);
			
			// A row is kept if any one of URL, text or comment has content.
			if(StringUtils.isEmpty(menu.getUrl()) 
					&& StringUtils.isEmpty(menu.getText())
					&& StringUtils.isEmpty(menu.getComment())) {
				externalMenus.remove(i);
			}
		}
	}
	
}
