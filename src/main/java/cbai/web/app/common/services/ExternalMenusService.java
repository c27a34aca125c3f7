/*
 * Loads menu lists from JSON files: a shared list from menu.json in the config directory, and one
 * list per project from <projectId>.json in the external-menus directory. Both kinds are kept in
 * memory as unmodifiable lists. The shared list is stored in a field on first use, and project
 * lists go into a synchronized map keyed by project ID. saveExternalMenus writes a project's file
 * and then removes that project's map entry, so the next getExternalMenus call reads the new
 * content. Read failures are logged and produce an empty list, and that empty list is cached like
 * any other.
 */
package cbai.web.app.common.services;

import cbai.util.FileUtil;
import cbai.web.app.common.dto.MenuDto;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ExternalMenusService {
    private static final Logger log = LoggerFactory.getLogger(ExternalMenusService.class);

    @Autowired
    private ObjectMapper objectMapper;

    @Value("${toolbox.external-menus-dir}")
    private String externalMenusDir;

    @Value("${toolbox.config-dir}")
    private String configDir;

    /**
     * Project ID to cached menus; only saveExternalMenus removes entries.
     */
    private Map<String, List<MenuDto>> holder = Collections.synchronizedMap(new HashMap<>());

    /**
     * Null means not loaded yet. Nothing in this class sets it back to null, so changes to
     * menu.json after the first call are not seen here.
     */
    private List<MenuDto> commonMenus = null;

    public List<MenuDto> getCommonMenus() {
        if (commonMenus != null) {
            return commonMenus;
        }
        List<MenuDto> listMenus = loadCommonMenus();
        // A missing or unreadable file gives an empty, non-null list, so that case is cached too
        // and the file is not read again.
        commonMenus = Collections.unmodifiableList(listMenus);
        return commonMenus;
    }

    public List<MenuDto> getExternalMenus(String projectId) {
        // An entry that holds an empty list still counts as present, so a project with no file is
        // not read again until a save evicts it.
        if (holder.containsKey(projectId)) {
            return holder.get(projectId);
        }
        List<MenuDto> listMenus = Collections.unmodifiableList(loadMenus(projectId));
        holder.put(projectId, listMenus);
        return listMenus;
    }

    public synchronized boolean saveExternalMenus(String projectId, List<MenuDto> listMenus) {
        // Returns false without touching the disk when the ID contains "..".
        if (projectId.contains("..")) {
            return false;
        }
        File workDir = new File(externalMenusDir);
        if (!workDir.exists()) {
            // The result of mkdirs is not checked; if the directory cannot be made, the write
            // below throws and the method returns false.
            workDir.mkdirs();
        }

        File menuFile = new File(workDir, projectId + ".json");
        // A project with no file yet is written directly, with no temporary copy.
        if (!menuFile.exists()) {
            try {
                objectMapper.writerWithDefaultPrettyPrinter().writeValue(menuFile, listMenus);
                // The entry is evicted only after a successful write, so a failed save leaves the
                // old cached menus in place.
                holder.remove(projectId);
                return true;
            } catch (Exception e) {
                log.error("saveExternalMenus", e);
                return false;
            }
        }

        // 先写入临时文件，再覆盖原文件
        File menuFileBak = new File(workDir, projectId + "-" + System.currentTimeMillis() + ".json.bak");
        try {
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(menuFileBak, listMenus);
            // If the copy throws, the .bak file stays on disk because deletion only happens on the
            // success path.
            FileUtil.fileCopy(menuFileBak, menuFile);
            holder.remove(projectId);
            // The result of delete is ignored, so true is returned even if the temporary file
            // remains.
            menuFileBak.delete();
            return true;
        } catch (Exception e) {
            log.error("saveExternalMenus", e);
            return false;
        }
    }

    private List<MenuDto> loadMenus(String projectId) {
        try {
            File menuFile = new File(externalMenusDir, projectId + ".json");
            // An ID containing ".." and a missing file are both treated as "no menus", not as
            // errors.
            if (projectId.contains("..") || !menuFile.exists()) {
                return new ArrayList<>();
            }
            return objectMapper.readValue(menuFile, new TypeReference<List<MenuDto>>() {
            });
        } catch (Exception e) {
            // Any read or parse error yields an empty list, which getExternalMenus then caches for
            // this project.
            log.error("loadMenus:" + projectId, e);
            return new ArrayList<>();
        }
    }

    /**
     * This method is public and does no caching; calling it directly reads menu.json again each
     * time.
     */
    public List<MenuDto> loadCommonMenus() {
        try {
            File menuFile = new File(configDir, "menu.json");
            if (!menuFile.exists()) {
                return new ArrayList<>();
            }
            return objectMapper.readValue(menuFile, new TypeReference<List<MenuDto>>() {});
        } catch (Exception e) {
            log.error("loadCommonMenus:", e);
            return new ArrayList<>();
        }
    }
}
