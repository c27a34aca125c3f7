/*
 * Imports table definitions for a project from a live database connection or from a .xlsx, .cache
 * or .json file. It writes them to dbCacheDir as <projectId>.cache, .json and .xlsx, plus a
 * <projectId>.txt file holding the ProjectInfo as JSON. Loading reads the .cache file back, sorts
 * it by table name, merges in the project info and keeps the TableResultInfo in a synchronized
 * map. Saving, deleting and forced loads remove the project's entry so the next load reads from
 * disk. loadAllTableInfosList finds projects by listing the .cache files.
 */
package cbai.web.app.common.services;

import cbai.util.DateUtil;
import cbai.util.FileUtil;
import cbai.util.StringUtils;
import cbai.util.db.define.TableBean;
import cbai.util.db.define.reader.A5TableBeanReader;
import cbai.util.db.define.reader.ITableBeanReader;
import cbai.util.db.define.reader.JdbcTableBeanReader;
import cbai.util.db.define.reader.OracleTableBeanReader;
import cbai.util.db.define.reader.PostgresqlTableBeanReader;
import cbai.util.db.define.reader.SqlserverTableBeanReader;
import cbai.util.dbaccess.DBConnection;
import cbai.web.app.common.dto.ProjectInfo;
import cbai.web.app.common.dto.TableResultInfo;
import cbai.web.app.common.util.TableCacheUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TableBeanService {
    private static final Logger log = LoggerFactory.getLogger(TableBeanService.class);

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private TableCacheUtil tableCacheUtil;

    @Value("${toolbox.dbcache-dir}")
    private String dbCacheDir;

    /**
     * Project ID to loaded result. Only loadTableInfos(String, boolean) fills it, and an
     * unsuccessful result can be stored as well.
     */
    private Map<String, TableResultInfo> holder = Collections.synchronizedMap(new HashMap<>());

    private ITableBeanReader getTableReader(DBConnection conn, String schemas) {
        ITableBeanReader reader;
        String dbUrl = conn.getUrl();
        if (dbUrl.toLowerCase().startsWith("jdbc:postgresql")) {
            if (StringUtils.isEmpty(schemas)) {
                schemas = "public";
            }
            reader = new PostgresqlTableBeanReader(conn, new String[] {schemas});
        } else if (dbUrl.toLowerCase().startsWith("jdbc:oracle")) {
            reader = new OracleTableBeanReader(conn);
        } else if (dbUrl.toLowerCase().contains("jdbc:sqlserver")) {
            if (StringUtils.isEmpty(schemas)) {
                schemas = conn.getUsername();
            }
            reader = new SqlserverTableBeanReader(conn, new String[] {schemas});
        } else {
            JdbcTableBeanReader jdbcReader = new JdbcTableBeanReader(conn);
            jdbcReader.setSchemas(schemas);
            reader = jdbcReader;
        }
        return reader;
    }

    public boolean saveTableInfos(ProjectInfo projectInfo, DBConnection conn, String schemas) throws Exception {
        ITableBeanReader reader = getTableReader(conn, schemas);
        return saveTableInfos(projectInfo, reader);
    }

    /**
     * The reader is chosen by file-name suffix, ignoring case, so "Tables.XLSX" uses
     * A5TableBeanReader. Any other suffix leaves the reader null, and the save then logs the
     * problem and returns false. The .json reader wraps an IOException in a RuntimeException,
     * which propagates to the caller.
     */
    public boolean saveTableInfos(ProjectInfo projectInfo, File dbFile) throws Exception {
        ITableBeanReader tableReader = null;
        if (dbFile.getName().toUpperCase().endsWith(".XLSX")) {
            tableReader = new A5TableBeanReader(dbFile.getAbsolutePath());
        } else if (dbFile.getName().toUpperCase().endsWith(".CACHE")) {
            tableReader = new ITableBeanReader() {
                @Override
                public List<TableBean> readTableList() {
                    return (List<TableBean>) FileUtil.readObjectFromFile(dbFile);
                }
            };
        } else if (dbFile.getName().toUpperCase().endsWith(".JSON")) {
            tableReader = new ITableBeanReader() {
                @Override
                public List<TableBean> readTableList() {
                    try {
                        return objectMapper.readValue(dbFile, new TypeReference<List<TableBean>>() {});
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
        }
        return saveTableInfos(projectInfo, tableReader);
    }

    private boolean saveTableInfos(ProjectInfo projectInfo, ITableBeanReader reader) throws Exception {
        if (reader == null) {
            log.error("reader not found!");
            return false;
        }
        // File names use the trimmed ID, so " p1 " and "p1" write to the same files.
        String projectId = projectInfo.getProjectId().trim();
        File infoFile = new File(dbCacheDir, projectId + ".txt");
        File cacheFile = new File(dbCacheDir, projectId + ".cache");
        File jsonFile = new File(dbCacheDir, projectId + ".json");
        File excelFile = new File(dbCacheDir, projectId + ".xlsx");
        List<TableBean> tableList = reader.readTableList();
        if (tableList != null) {
            // Source names are cleared on every bean before writing, so none of the three outputs
            // store them.
            tableList.stream().forEach(t -> t.setSourceName(null));
            // The files are written in order .cache, .json, .xlsx, then .txt. If one write throws,
            // the later files are not written and the cache entry is not evicted.
            tableCacheUtil.cache2ObjFile(tableList, cacheFile);
            tableCacheUtil.cache2Json(tableList, jsonFile);
            tableCacheUtil.cache2Excel(tableList, excelFile);

            // A missing dbVer is set from the new .cache file's modification time, formatted as 14
            // digits (yyyyMMddHHmmss).
            if (StringUtils.isEmpty(projectInfo.getDbVer())) {
                projectInfo.setDbVer(DateUtil.formatDate(cacheFile.lastModified(), "yyyyMMddHHmmss"));
            }
            objectMapper.writeValue(infoFile, projectInfo);

            if (holder.containsKey(projectId)) {
                holder.remove(projectId);
            }
        }
        // An empty list still writes every file and evicts the cache, but the method returns
        // false. A null list writes nothing.
        return tableList != null && !tableList.isEmpty();
    }

    public List<TableResultInfo> loadAllTableInfosList(boolean isLoadDetail) {
        File cacheDir = new File(dbCacheDir);
        // listFiles returns null when the directory is missing or unreadable, and the result is
        // then an empty list.
        File[] cacheFiles = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".cache");
            }
        });
        List<TableResultInfo> allTableInfosList = new ArrayList<>();
        if (cacheFiles != null) {
            for (File cacheFile : cacheFiles) {
                // The project ID is the file name with its last ".cache" removed, e.g. "p1.cache"
                // becomes "p1".
                String projectId = cacheFile.getName().substring(0, cacheFile.getName().lastIndexOf(".cache"));

                // The detail path goes through the cached loader. The other path reads only the
                // .txt file, leaves the cache alone, and marks the entry successful even when the
                // .txt file is missing or unreadable, leaving the name fields null.
                if (isLoadDetail) {
                    allTableInfosList.add(loadTableInfos(projectId));
                } else {
                    // 项目ID、项目名称
                    File infoFile = new File(dbCacheDir, projectId + ".txt");
                    String projectName = null, dbVer = null, dbType = null;
                    if (infoFile.exists()) {
                        try {
                            ProjectInfo projectInfo = objectMapper.readValue(infoFile, ProjectInfo.class);
                            projectName = projectInfo.getProjectName();
                            dbVer = projectInfo.getDbVer();
                            dbType = projectInfo.getDbType();
                        } catch (Exception e) {
                            log.error("json read", e);
                        }
                    }
                    final TableResultInfo resultInfo = new TableResultInfo();
                    resultInfo.setProjectId(projectId);
                    resultInfo.setProjectName(projectName);
                    resultInfo.setDbVer(dbVer);
                    resultInfo.setDbType(dbType);
                    resultInfo.setSuccess(true);

                    allTableInfosList.add(resultInfo);
                }
            }
        }
        return allTableInfosList;
    }

    /**
     * Delete results are ignored, so any non-empty ID returns true even if no files existed.
     */
    public boolean delTableInfos(String projectId) {
        if (!StringUtils.isEmpty(projectId)) {
            File cacheFile = new File(dbCacheDir, projectId + ".cache");
            File infoFile = new File(dbCacheDir, projectId + ".txt");
            File jsonFile = new File(dbCacheDir, projectId + ".json");
            File excelFile = new File(dbCacheDir, projectId + ".xlsx");
            infoFile.delete();
            cacheFile.delete();
            jsonFile.delete();
            excelFile.delete();
            holder.remove(projectId);
            return true;
        } else {
            return false;
        }
    }

    public TableResultInfo loadTableInfos(String projectId) {
        return loadTableInfos(projectId, false);
    }

    /**
     * "json" returns the path without checking that the file exists. "excel" builds the .xlsx from
     * the loaded tables when it is missing; an error is logged and the path is returned anyway.
     * Any other type, including null, gives the .cache path.
     */
    public File getCacheFile(String projectId, String type) {
        if ("json".equalsIgnoreCase(type)) {
            return new File(dbCacheDir, projectId + ".json");
        }
        if ("excel".equalsIgnoreCase(type)) {
            File cacheFile = new File(dbCacheDir, projectId + ".xlsx");
            if (!cacheFile.exists()) {
                try {
                    TableResultInfo tableResultInfo = loadTableInfos(projectId);
                    if (tableResultInfo.isSuccess()) {
                        log.info("create db excel: {}", projectId);
                        tableCacheUtil.cache2Excel(tableResultInfo.getTableList(), cacheFile);
                    }
                } catch (Exception e) {
                    log.error("getCacheFile", e);
                }
            }
            return cacheFile;
        }

        return new File(dbCacheDir, projectId + ".cache");
    }

    /**
     * With force, the cached entry is dropped and the data is reloaded. An empty ID, or a missing
     * .cache file, returns a new unsuccessful result that is not cached.
     */
    public TableResultInfo loadTableInfos(String projectId, boolean force) {
        final TableResultInfo resultInfo = new TableResultInfo();
        if (!StringUtils.isEmpty(projectId)) {
            if (force) {
                holder.remove(projectId);
            } else if (holder.containsKey(projectId)) {
                return holder.get(projectId);
            }

            File cacheFile = new File(dbCacheDir, projectId + ".cache");
            File infoFile = new File(dbCacheDir, projectId + ".txt");
            List<TableBean> tableList = null;
            if (cacheFile.exists()) {
                Object obj = FileUtil.readObjectFromFile(cacheFile);
                // The .cache file can hold either a map of lists, which is flattened into one
                // list, or a plain list.
                if (obj instanceof Map) {
                    Map<String, List<TableBean>> tableMap = (Map<String, List<TableBean>>) obj;
                    tableList = new ArrayList<>();
                    for (List<TableBean> list : tableMap.values()) {
                        tableList.addAll(list);
                    }
                } else if (obj instanceof List) {
                    tableList = (List<TableBean>) obj;
                }
                if (tableList != null) {
                    // The list is sorted in place by table name, so a deserialized list comes back
                    // reordered.
                    Collections.sort(tableList, new Comparator<TableBean>() {
                        @Override
                        public int compare(TableBean o1, TableBean o2) {
                            return o1.getTableName().compareTo(o2.getTableName());
                        }
                    });

                    // 项目名称
                    String projectName = null, dbVer = null, dbType = null;
                    if (infoFile.exists()) {
                        try {
                            ProjectInfo projectInfo = objectMapper.readValue(infoFile, ProjectInfo.class);
                            projectName = projectInfo.getProjectName();
                            dbVer = projectInfo.getDbVer();
                            dbType = projectInfo.getDbType();
                        } catch (Exception e) {
                            log.error("json read", e);
                        }
                    }

                    resultInfo.setProjectId(projectId);
                    resultInfo.setProjectName(projectName);
                    resultInfo.setTableList(tableList);
                    resultInfo.setVer(dbVer);
                    resultInfo.setDbType(dbType);
                    resultInfo.setSuccess(true);
                }
                // Stored even when the file held neither a map nor a list. The unsuccessful result
                // is then returned until a save, delete or forced load removes it.
                holder.put(projectId, resultInfo);
            }
        }
        return resultInfo;
    }
}
