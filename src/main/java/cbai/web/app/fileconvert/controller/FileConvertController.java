/*
 * Runs a file conversion picked from the service's operation list. An upload is saved to a new
 * folder under the upload directory and handed to IFileConvertService together with an output
 * folder, and the result is offered for download. The result File stays in the HTTP session under
 * SESSION_KEY between doUpload and download. Both index and download remove it, so a result can be
 * fetched only after an upload and only once.
 */
package cbai.web.app.fileconvert.controller;

import cbai.util.FileUtil;
import cbai.util.zip.ZipUtil;
import cbai.web.app.common.dto.DownloadItem;
import cbai.web.app.common.dto.OptionDto;
import cbai.web.app.common.util.DownloadUtil;
import cbai.web.app.fileconvert.form.FileConvertForm;
import cbai.web.app.fileconvert.services.IFileConvertService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件转换
 *
 */

@RequestMapping("/fileconvert/")
@Controller
public class FileConvertController {

	/**
	 * Session attribute name for the converted file that is waiting to be downloaded.
	 */
	public static final String SESSION_KEY = "FileConvertController.downloadFile";

	@Value("${toolbox.upload-dir}")
	private String uploadDir;

	@Autowired
	private IFileConvertService fileConvertService;

	@GetMapping("/")
	public String index(Model model,
			@RequestParam(value = "projectId", required = false, defaultValue = "${toolbox.default-project-id}") String projectId,
			HttpServletRequest request) {

		FileConvertForm form = new FileConvertForm();
		form.setProjectId(projectId);

		// The first listed operation is preselected. With a null or empty list, the form's
		// operation id is left unset and no operationList is added.
		List<OptionDto> list = this.fileConvertService.getOperations(form);
		if (list != null && !list.isEmpty()) {
			model.addAttribute("operationList", list);
			form.setOperationId(list.get(0).getValue());
		}

		model.addAttribute("form", form);

		model.addAttribute("projectId", form.getProjectId());

		// Clearing the key on entry stops an earlier result from being downloaded from a freshly
		// opened page.
		request.getSession().removeAttribute(SESSION_KEY);

		return "fileconvert/index";
	}

	@PostMapping(value = { "/" }, params = { "method=doUpload" })
	public String doUpload(@ModelAttribute(name = "form") FileConvertForm form,
			@ModelAttribute(name = "file") MultipartFile file, Model model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		model.addAttribute("projectId", form.getProjectId());

		if (file == null || file.isEmpty()) {
			model.addAttribute("msg", "文件不能为空");
			// The view needs operationList again on every render, because the list is not carried
			// in the form.
			model.addAttribute("operationList", this.fileConvertService.getOperations(form));
			return "fileconvert/index";
		}

		// Each upload gets its own working folder named "fileconvert" plus the current millisecond
		// count. The folder holds the input, an output subfolder and any zip.
		String folderId = "fileconvert" + System.currentTimeMillis();
		
		File workDir = new File(this.uploadDir, folderId);
		if (!workDir.exists()) {
			workDir.mkdirs();
		}

		Path path = Paths.get(workDir.getAbsolutePath(), FileUtil.getFileName(file.getOriginalFilename()));

		Files.write(path, file.getBytes());

		File outDir = new File(workDir, "output");
		
		// outDir is passed in but not created here. The service's result may be a single file, a
		// directory or null, and only a result that exists is offered.
		File outFile = this.fileConvertService.execute(form, outDir, path.toFile());
		
		if (outFile != null && outFile.exists()) {
			// A directory result is packed into a single zip for download
			if (outFile.isDirectory()) {
				String zipName = folderId + ".zip";
				File zipFile = new File(workDir, zipName);
				// Zips the whole output folder, not only outFile, into <folderId>.zip beside the
				// input, and that zip becomes the download.
				ZipUtil.zip(outDir.getAbsolutePath(), workDir.getAbsolutePath(), zipName);
				outFile = zipFile;
			}
			
			DownloadItem downloadItem = new DownloadItem();
			downloadItem.setFileName(outFile.getName());
			downloadItem.setFileSize(FileUtils.byteCountToDisplaySize(outFile.length()));
			model.addAttribute("downloadItem", downloadItem);
			request.getSession().setAttribute(SESSION_KEY, outFile);
		}

		model.addAttribute("operationList", this.fileConvertService.getOperations(form));
		return "fileconvert/index";
	}

	@GetMapping(value = { "/" }, params = { "method=doDownload" })
	public String download(HttpServletRequest request, HttpServletResponse response)
			throws FileNotFoundException, IOException {
		// The key is removed as soon as a value is found, before the existence check, so each
		// result can be requested only once. Returning null renders no view.
		File fileToDownload = (File) request.getSession().getAttribute(SESSION_KEY);
		if (fileToDownload == null) {
			return null;
		}
		request.getSession().removeAttribute(SESSION_KEY);

		if (!fileToDownload.exists()) {
			return null;
		}

		DownloadUtil.downloadFile(request, response, fileToDownload);

		return null;
	}
}
