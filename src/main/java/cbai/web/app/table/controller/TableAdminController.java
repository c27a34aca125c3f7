/*
 * Admin screen for table-definition data. It lists the stored entries, imports new entries for a
 * project from an uploaded xlsx, cache or json file or over a JDBC connection, deletes a project's
 * entries, exports a cached file and tests connection settings. Each POST handler on / is chosen
 * by its method parameter and calls reloadData on every exit before returning the full index view,
 * so the list and the mode and DB-type choices are rebuilt each time. These handlers report
 * failures through the msg model attribute instead of throwing.
 */
package cbai.web.app.table.controller;

import cbai.util.FileUtil;
import cbai.util.StringUtils;
import cbai.util.dbaccess.DBAccess;
import cbai.util.dbaccess.DBConnection;
import cbai.web.app.common.dto.OperationDto;
import cbai.web.app.common.dto.ProjectInfo;
import cbai.web.app.common.services.TableBeanService;
import cbai.web.app.common.util.DownloadUtil;
import cbai.web.app.table.form.TableViewAdminForm;
import cbai.web.app.table.util.TableUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@RequestMapping("/admin/tableAdmin/")
@Controller
public class TableAdminController {
	private static final Logger log = LoggerFactory.getLogger(TableAdminController.class);

	//アップロード用フォルダー
	@Value("${toolbox.upload-dir}")
    private String uploadDir;
	
	@Autowired
	private TableBeanService tableBeanService;
	@Autowired
	private TableUtil tableUtil;

	
	@GetMapping("/")
	public String admin(
			Model model
			) {

		// The form starts empty, so reloadData sets the mode and DB type to the first entry of
		// each list.
		TableViewAdminForm form = new TableViewAdminForm();
		
		reloadData(form,model);

		model.addAttribute("form", form);	

		return "tableAdmin/index";
	}
	
	/**
	 * 表定義書削除
	 * 
	 * <pre>
	 * form
	 * 	selMod : jdbc or upload
	 * 	projectIdForDel : 指定されたデータを削除する
	 * </pre>
	 * @param form 画面入力
	 * @param model model
	 * @return html view
	 */
	@PostMapping(value="/",params="method=doDelete")
	public String doDelete(@ModelAttribute(name="form") TableViewAdminForm form,Model model) {
		
		String projectIdForDel = form.getProjectIdForDel();
		
		// The service removes the stored entries for this project id.
		tableBeanService.delTableInfos(projectIdForDel);
		
		// The field is cleared so the re-rendered form does not carry the deleted id forward.
		form.setProjectIdForDel("");
		reloadData(form,model);
		
		return "tableAdmin/index";
	}
	
	
	/**
	 * 表定義書アップロード
	 * 
	 * <pre>
	 * form
	 * 	selMod : jdbc or upload
	 * 	file : アップロードファイル（xlsx/cache/json）
	 * </pre>
	 * @param form 画面入力
	 * @param model model
	 * @return html view
	 */
	@PostMapping(value="/",params="method=doUpload")
	public String doUpload(@ModelAttribute(name="form") TableViewAdminForm form,Model model) {
		
		//アップロードされたファイルを取得
		MultipartFile file = form.getFile();
		
		if (file == null || file.isEmpty()){
			model.addAttribute("msg", "文件不能为空");
			reloadData(form,model);
			return "tableAdmin/index";
		}
		
		// Uppercasing makes the extension check case-insensitive, so Tables.Xlsx passes. Only the
		// file name is checked here.
		String checkName = file.getOriginalFilename().toUpperCase();
		//形式チェック
		if(!checkName.endsWith(".XLSX") && !checkName.endsWith(".CACHE") && !checkName.endsWith(".JSON")){
			model.addAttribute("msg", "请上传xlsx/cache/json格式的SQL设计书");
			reloadData(form,model);
			return "tableAdmin/index";
		}

		String projectId = form.getProjectId().trim();
		
		// The current millisecond time gives each upload its own folder. The folder name also
		// appears as ERROR_ID in the message and the log, so a reported failure can be matched to
		// its log entry.
		File workDir = new File(uploadDir, "tableAdmin" + System.currentTimeMillis());
		
		try {
			//フォルダチェック
			if (!workDir.exists()) {
				workDir.mkdirs();
			}

			Path path = Paths.get(workDir.getAbsolutePath(),FileUtil.getFileName(file.getOriginalFilename()));

			// ファイルを保存
			Files.write(path, file.getBytes());
			
			// These fields are trimmed, so a null name, version or DB type throws, lands in the
			// catch block and shows the ERROR_ID message.
			String projectName = form.getProjectName().trim();
			
			ProjectInfo projectInfo = new ProjectInfo(projectId);
			projectInfo.setProjectName(projectName);
			projectInfo.setDbVer(form.getDbVer().trim());
			projectInfo.setDbType(form.getJdbcDbType().trim());
			
			// A false return is reported without an exception. The message gives the saved file's
			// path, and the page still reloads.
			if(!tableBeanService.saveTableInfos(projectInfo,path.toFile())) {
				model.addAttribute("msg", "保存失败：" + path.toString());
				log.error("保存失败：" + path.toString());
			}
		} catch (Exception e) {
			model.addAttribute("msg", "处理失败,请联系管理员。ERROR_ID=" + workDir.getName());
			log.error("doUpload-" + workDir.getName(),e);
		}

		reloadData(form,model);
		return "tableAdmin/index";
	}

	/**
	 * エクスポート
	 * 
	 * @param projectId プロジェクトID
	 * @param type 種類
	 * @param request request
	 * @param response response
	 * @return null
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	@GetMapping(value="/",params="method=doExport")
	public String doExport(@RequestParam("projectId") String projectId,
			@RequestParam(name="type",required=false) String type,
			HttpServletRequest request,
			HttpServletResponse response) throws FileNotFoundException, IOException {

		//キャッシュファイル
		File cacheFile = tableBeanService.getCacheFile(projectId, type);
		
		// When the file exists, DownloadUtil writes it to the response. Returning null with the
		// response as a parameter tells Spring the response is handled, so no view is rendered.
		// When the file does not exist, the response is left empty.
		if(cacheFile.exists()) {
			DownloadUtil.downloadFile(request, response, cacheFile);
		}
		
		return null;
	}

	
	/**
	 * JDBCDB接続
	 * 
	 * <pre>
	 * DB接続できるのチェック
	 * </pre>
	 * @param jdbcUrl 接続URL
	 * @param jdbcUser 接続User
	 * @param jdbcPassword 接続Password
	 * @return 結果
	 */

	@PostMapping("/jdbcTest")
	@ResponseBody
	public String doJdbcTest(@RequestParam(name="jdbcUrl",required=true) String jdbcUrl,
			@RequestParam(name="jdbcUser",required=true) String jdbcUser,
			@RequestParam(name="jdbcPassword",required=true) String jdbcPassword) {
		
		// The fields are checked in order, and only the first empty one is reported.
		if(StringUtils.isEmpty(jdbcUrl)) {
			return "NG: Url is empty!";
		}
		if(StringUtils.isEmpty(jdbcUser)) {
			return "NG: User is empty!";
		}
		if(StringUtils.isEmpty(jdbcPassword)) {
			return "NG: Password is empty!";
		}
		
		DBAccess dbAccess = new DBAccess(jdbcUrl, jdbcUser, jdbcPassword);

		// Opening the connection in try-with-resources is the whole test. The connection closes at
		// once, and OK means only that a connection could be obtained.
		try (
			DBConnection conn = dbAccess.getConnection();
		){
			return "OK";
		} catch (Exception e) {
			log.error("doJdbcTest",e);
			return "NG:" + e.getMessage();
		}	
	}
	
	/**
	 * JDBCDB接続
	 * 
	 * @param form 画面入力
	 * @param model model
	 * @return html view
	 */
	@PostMapping(value="/",params="method=doJdbcImport")
	public String doJdbcImport(@ModelAttribute(name="form") TableViewAdminForm form,Model model) {

		// These are the same checks as doJdbcTest, but each failure goes to msg and re-renders the
		// page.
		if(StringUtils.isEmpty(form.getJdbcUrl())) {
			model.addAttribute("msg", "Url is empty!");
			reloadData(form,model);
			return "tableAdmin/index";
		}
		if(StringUtils.isEmpty(form.getJdbcUser())) {
			model.addAttribute("msg", "User is empty!");
			reloadData(form,model);
			return "tableAdmin/index";
		}
		if(StringUtils.isEmpty(form.getJdbcPassword())) {
			model.addAttribute("msg", "Password is empty!");
			reloadData(form,model);
			return "tableAdmin/index";
		}
		
		DBAccess dbAccess = new DBAccess(form.getJdbcUrl(), form.getJdbcUser(), form.getJdbcPassword());

		// The connection stays open while saveTableInfos uses it with the selected schemas. It is
		// closed when the block ends, whether saving succeeds or throws.
		try (
			DBConnection conn = dbAccess.getConnection();
		){
			// Unlike in doUpload, these values are passed to ProjectInfo untrimmed.
			String projectId = form.getProjectId();
			String projectName = form.getProjectName();
			ProjectInfo projectInfo = new ProjectInfo(projectId);
			projectInfo.setProjectName(projectName);
			projectInfo.setDbVer(form.getDbVer());
			projectInfo.setDbType(form.getJdbcDbType());
			
			if(!tableBeanService.saveTableInfos(projectInfo, conn, form.getJdbcSchemas())) {
				model.addAttribute("msg", "导入失败");
				log.error("doJdbcImport", "导入失败");
			}
		} catch (Exception e) {
			log.error("doJdbcImport",e);
			model.addAttribute("msg", e.getMessage());
		}
		
		reloadData(form,model);
		return "tableAdmin/index";
	}
	
	
	private void reloadData(TableViewAdminForm form,Model model) {
		// The stored list is reloaded on every render, so a delete or import from this same
		// request already shows up.
		form.setDetailList(tableBeanService.loadAllTableInfosList(false));
		
		List<OperationDto> modeList = setModeList(model);
		
		// A default is applied only when the field is empty, so the user's earlier choice survives
		// re-renders.
		if(StringUtils.isEmpty(form.getSelMod()) && !modeList.isEmpty()) {
			form.setSelMod(modeList.get(0).getValue());
		}
		
		List<OperationDto> jdbcTypeList = setJdbcDbTypeList(model);
		
		if(StringUtils.isEmpty(form.getJdbcDbType()) && !jdbcTypeList.isEmpty()) {
			form.setJdbcDbType(jdbcTypeList.get(0).getValue());
		}

	}
	

	private List<OperationDto> setModeList(Model model) {
		List<OperationDto> modeList = new ArrayList<>();
		// The mode list is fixed, and jdbc is first, so jdbc is the default mode.
		modeList.add(new OperationDto("jdbc","JDBC"));
		modeList.add(new OperationDto("upload","文件"));
		model.addAttribute("modeList", modeList);
		
		return modeList;
	}
	
	private List<OperationDto> setJdbcDbTypeList(Model model) {
		// The DB type list comes from TableUtil, and its first entry becomes the default DB type.
		List<OperationDto> list = tableUtil.getJdbcDbTypeList();
		model.addAttribute("jdbcDbTypeList", list);
		
		return list;
	}

}
