/*
 * Serves a per-project shared folder under the configured shared directory: it lists the folder's
 * files, streams one for download and, for admins, deletes or uploads files. Each handler builds
 * the path as sharedDir/projectId/name and turns away project ids or decoded names that contain
 * "..". Files are addressed by a Base64 id of their UTF-8 name. reloadData produces that id for
 * the page, and download and doDelete decode it back. Every handler that renders the index view
 * calls reloadData first so the model carries a fresh listing, while a successful change redirects
 * to the listing instead.
 */
package cbai.web.app.download.controller;

import cbai.util.FileUtil;
import cbai.util.StringUtils;
import cbai.web.app.common.dto.DownloadItem;
import cbai.web.app.common.util.DownloadUtil;
import cbai.web.app.download.form.DownloadForm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@RequestMapping("/download/")
@Controller
public class DownloadController {

	private static final Logger log = LoggerFactory.getLogger(DownloadController.class);
	/**
	 * Root folder that holds one subfolder per project id.
	 */
	@Value("${toolbox.shared-dir}")
	private String sharedDir;

	/**
	 * When the request has no projectId, the configured default project id is used.
	 */
	@GetMapping("/")
	public String index(
			Model model,
			@RequestParam(value = "projectId", required = false, defaultValue = "${toolbox.default-project-id}") String projectId) {

		DownloadForm form = new DownloadForm();
		form.setProjectId(projectId);

		reloadData(form, model);

		return "download/index";
	}

	private void reloadData(DownloadForm form, Model model) {
		// A project id containing ".." gives no listing. listFiles also returns null when the
		// folder is missing or is not a directory. In both cases detailList stays unset, but the
		// model still gets the form and project id.
		File[] list = (form.getProjectId() != null && form.getProjectId().contains("..")) ? null
				: new File(sharedDir, form.getProjectId()).listFiles();
		if (list != null) {
			List<DownloadItem> detailList = new ArrayList<>();
			for (File f : list) {
				DownloadItem item = new DownloadItem();
				item.setFileName(f.getName());
				item.setFileSize(FileUtils.byteCountToDisplaySize(f.length()));
				// The id is the Base64 form of the UTF-8 name, so "a.txt" becomes "YS50eHQ=".
				// Names travel through requests as plain ASCII and are decoded back in download
				// and doDelete.
				item.setFileId(Base64Utils.encodeToString(f.getName().getBytes(Charset.forName("UTF-8"))));
				item.setLastModified(f.lastModified());
				detailList.add(item);
			}
			// Sorts newest first because the operands are swapped: an item modified at 200 comes
			// before one modified at 100.
			Collections.sort(detailList, (o1, o2) -> {
				return o2.getLastModified().compareTo(o1.getLastModified());
			});
			form.setDetailList(detailList);
		}

		model.addAttribute("projectId", form.getProjectId());
		model.addAttribute("form", form);
	}

	/**
	 * The method=doDownload parameter selects this handler over index. It returns null on every
	 * path, so Spring renders no view and the response is only what DownloadUtil writes. When a
	 * check fails, the response is left empty.
	 */
	@GetMapping(value = { "/" }, params = { "method=doDownload" })
	public String download(@RequestParam("id") String id, @RequestParam("projectId") String projectId,
			HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException, IOException {

		if (projectId.contains("..")) {
			return null;
		}
		
		// The ".." check has to follow decoding, because the Base64 id hides the raw name.
		String fileName = new String(Base64Utils.decodeFromString(id), Charset.forName("UTF-8"));
		if (fileName.contains("..")) {
			return null;
		}

		File fileToDownload = new File(new File(sharedDir, projectId), fileName);
		if (!fileToDownload.exists()) {
			return null;
		}

		DownloadUtil.downloadFile(request, response, fileToDownload);

		return null;
	}

	/**
	 * Admin only. Each rejected case re-renders the index with a msg attribute and the reloaded
	 * listing. A successful delete redirects back to the listing for the same project.
	 */
	@PostMapping(value = { "/" }, params = { "method=doDelete" })
	@PreAuthorize("hasRole('ADMIN')")
	public String doDelete(@ModelAttribute(name = "form") DownloadForm form,
			@RequestParam("fileIdForDel") String fileIdForDel, Model model) throws UnsupportedEncodingException {

		if (form.getProjectId().contains("..")) {
			model.addAttribute("msg", "参数错误");
			reloadData(form, model);

			return "download/index";
		}
		
		String fileName = new String(Base64Utils.decodeFromString(fileIdForDel), Charset.forName("UTF-8"));
		if (fileName.contains("..")) {
			model.addAttribute("msg", "参数错误");
			reloadData(form, model);

			return "download/index";
		}

		File fileToDelete = new File(new File(sharedDir, form.getProjectId()), fileName);
		if (!fileToDelete.exists()) {
			model.addAttribute("msg", "文件不存在");
			reloadData(form, model);

			return "download/index";
		}

		if (!fileToDelete.delete()) {
			model.addAttribute("msg", "文件删除失败");
			reloadData(form, model);

			return "download/index";
		}

		// The project id is URL-encoded for the query string, so "my proj" becomes "my+proj".
		return "redirect:/download/?projectId="
				+ URLEncoder.encode(form.getProjectId(), StandardCharsets.UTF_8.toString());
	}

	/**
	 * Admin only. Accepts several files in one request and writes each one into the project
	 * folder, creating the folder first if it does not exist.
	 */
	@PostMapping(value = { "/" }, params = { "method=doUpload" })
	@PreAuthorize("hasRole('ADMIN')")
	public String doUpload(@ModelAttribute(name = "form") DownloadForm form,
			@RequestParam("file") MultipartFile[] files, Model model) {

		if ((files == null) || files.length == 0) {
			model.addAttribute("msg", "文件不能为空");
			reloadData(form, model);

			return "download/index";
		}

		List<MultipartFile> uploadFiles = new ArrayList<>();
		// Parts with an empty original name, such as an unused file input, are dropped. A request
		// whose parts are all empty therefore gets the same message as one with no parts at all.
		for (MultipartFile file : files) {
			if (!StringUtils.isEmpty(file.getOriginalFilename())) {
				uploadFiles.add(file);
			}
		}

		if (uploadFiles.isEmpty()) {
			model.addAttribute("msg", "文件不能为空");
			reloadData(form, model);

			return "download/index";
		}

		if (form.getProjectId().contains("..")) {
			model.addAttribute("msg", "参数错误");
			reloadData(form, model);

			return "download/index";
		}

		File workDir = new File(sharedDir, form.getProjectId());
		try {
			if (!workDir.exists()) {
				workDir.mkdirs();
			}

			List<String> existsFiles = new ArrayList<>();
			for (MultipartFile file : uploadFiles) {
				Path path = Paths.get(workDir.getAbsolutePath(),
						FileUtil.getFileName(file.getOriginalFilename()));
				
				// Existing files are never overwritten; they are reported back instead
				if (Files.exists(path)) {
					existsFiles.add(FileUtil.getFileName(file.getOriginalFilename()));
					continue;
				}
				file.transferTo(path);
			}

			// Files that did not clash have already been written at this point. The re-rendered
			// page lists them, while msg names only the skipped ones.
			if (!existsFiles.isEmpty()) {
				model.addAttribute("msg", "文件已经存在!" + StringUtils.join(existsFiles.toArray()));
				reloadData(form, model);
				return "download/index";
			}

			return "redirect:/download/?projectId="
					+ URLEncoder.encode(form.getProjectId(), StandardCharsets.UTF_8.toString());

		} catch (Exception e) {
			// The project folder name serves as the error id in both the message and the log
			// entry, so the two can be matched. Control then falls through to re-render the index.
			model.addAttribute("msg", "处理失败,请联系管理员。ERROR_ID=" + workDir.getName());
			log.error("doUpload-" + workDir.getName(), e);
		}

		reloadData(form, model);

		return "download/index";
	}
}
