/*
 * Serves a table-definition viewer and source generator. The GET view loads a project's tables
 * into the session, and the search post picks one table by exact name or lists partial matches.
 * The two generate posts turn the picked table into a zip of generated classes, returned as Base64
 * inside JSON. The session holds the loaded table info and the current table, so the generate
 * endpoints work only after a successful search, and reloadData refills the form's lists and
 * database type before every render.
 */
package cbai.web.app.table.controller;

import cbai.util.EntityUtil;
import cbai.util.StringUtils;
import cbai.util.db.define.FieldBean;
import cbai.util.db.define.TableBean;
import cbai.util.db.tool.mybatis.DBMybatisCreator;
import cbai.util.dbaccess.creator.DBAccessCreator;
import cbai.util.zip.ZipUtil;
import cbai.web.app.common.dto.OperationDto;
import cbai.web.app.common.dto.OptionDto;
import cbai.web.app.common.dto.TableResultInfo;
import cbai.web.app.common.services.TableBeanService;
import cbai.web.app.common.util.DownloadUtil;
import cbai.web.app.table.dto.TableViewDTO;
import cbai.web.app.table.form.TableViewForm;
import cbai.web.app.table.util.TableUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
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

@RequestMapping("tableView")
@Controller
public class TableViewController {
    private static final Logger log = LoggerFactory.getLogger(TableViewController.class);
    @Autowired
    private TableBeanService tableBeanService;
    @Autowired
    private TableUtil tableUtil;
    /**
     * Root under which a work directory is created for each generate request, read from the
     * toolbox.temp-dir property.
     */
    @Value("${toolbox.temp-dir}")
    private String tempDir;

    /**
     * Spring injects a proxy that resolves to the request being handled, so this singleton
     * controller can read the current session and remote address.
     */
    @Autowired
    private HttpServletRequest request;

    // 表信息
    public static final String SESSION_KEY = "TableViewController.TableResultInfo";
    // 当前选中表
    public static final String SESSION_KEY_CUR_TABLE = SESSION_KEY + ".curTable";

    /**
     * Generates sources for the session's current table with DBMybatisCreator into
     * temp-dir/client/timestamp/tableId, zips that folder and returns the zip as Base64. ret stays
     * -1 when no table is selected; exceptions are logged, not rethrown, and the map is returned
     * as filled so far. Example: basePkg "com.acme" gives the packages com.acme.entity and
     * com.acme.mapper.
     */
    @PostMapping("/doGenSource")
    @ResponseBody
    public Map<String, Object> doGenSource(@RequestParam String projectId, @RequestParam String tableId, @RequestParam String jdbcDbType,@RequestParam String basePkg) {
        Map<String, Object> map = new HashMap<>();
        map.put("ret", -1);
        HttpSession session = request.getSession();
        TableBean tb = (TableBean) session.getAttribute(SESSION_KEY_CUR_TABLE);
        if (tb == null) {
            return map;
        }
        try {
            // The generator gets a one-element list, and jdbcDbType only selects the type
            // converter that tableUtil supplies.
            DBMybatisCreator creator = new DBMybatisCreator(Arrays.asList(tb), tableUtil.getMybatisTypeConvert(jdbcDbType));
            // temp-dir/客户端地址/时间戳
            File workDir = new File(tempDir, request.getRemoteAddr().replace(":", ".") + "/" + System.currentTimeMillis());
            // temp-dir/客户端地址/时间戳/tableId
            File outDir = resolveInside(workDir, tableId);
            creator.setEntityPkg(basePkg + ".entity");
            creator.setMapperPkg(basePkg + ".mapper");
            // 压缩文件名
            String zipName = "mybatis-" + tb.getTableFullName() + "-" + tableId + ".zip";
            // Called only for its check: it throws IOException if the zip name, which embeds the
            // client-supplied tableId, would resolve outside workDir.
            resolveInside(workDir, zipName);
            creator.generateDBEntity(outDir);
            // The zip must be built after generation has filled outDir; it is read back from
            // workDir under zipName when the Base64 content is built.
            ZipUtil.zip(outDir.getAbsolutePath(), workDir.getAbsolutePath(), zipName);
            map.put("ret", 0);
            map.put("fileName", zipName);
            // 文件contentType
            map.put("fileContentType", DownloadUtil.getFileContentType(zipName));
            // 以base64方式返回文件内容
            map.put("fileBase64", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(workDir, zipName).toPath())));
        } catch (Exception e) {
            log.error("doGenSource", e);
        }
        return map;
    }
    /**
     * Same flow as doGenSource, but it uses DBAccessCreator, the mapper package is basePkg +
     * ".dao", and the zip has a "jdbc-" prefix; the converter still comes from
     * getMybatisTypeConvert.
     */
    @PostMapping("/doGenJDBCSource")
    @ResponseBody
    public Map<String, Object> doGenJDBCSource(@RequestParam String projectId, @RequestParam String tableId, @RequestParam String jdbcDbType,@RequestParam String basePkg) {
        Map<String, Object> map = new HashMap<>();
        map.put("ret", -1);
        HttpSession session = request.getSession();
        TableBean tb = (TableBean) session.getAttribute(SESSION_KEY_CUR_TABLE);
        if (tb == null) {
            return map;
        }
        try {
            DBAccessCreator creator = new DBAccessCreator(Arrays.asList(tb), tableUtil.getMybatisTypeConvert(jdbcDbType));
            // temp-dir/客户端地址/时间戳
            File workDir = new File(tempDir, request.getRemoteAddr().replace(":", ".") + "/" + System.currentTimeMillis());
            // temp-dir/客户端地址/时间戳/tableId
            File outDir = resolveInside(workDir, tableId);
            creator.setEntityPkg(basePkg + ".entity");
            creator.setMapperPkg(basePkg + ".dao");
            // 压缩文件名
            String zipName = "jdbc-" + tb.getTableFullName() + "-" + tableId + ".zip";
            resolveInside(workDir, zipName);
            creator.generateDBEntity(outDir);
            ZipUtil.zip(outDir.getAbsolutePath(), workDir.getAbsolutePath(), zipName);
            map.put("ret", 0);
            map.put("fileName", zipName);
            // 文件contentType
            map.put("fileContentType", DownloadUtil.getFileContentType(zipName));
            // 以base64方式返回文件内容
            map.put("fileBase64", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(workDir, zipName).toPath())));
        } catch (Exception e) {
            log.error("doGenJDBCSource", e);
        }
        return map;
    }
    /**
     * Drops both session entries so a project switch starts clean, then loads the project's
     * tables, with projectId defaulting to toolbox.default-project-id. On success it caches them
     * and fills the form with initFlag "1"; on failure the model gets only an empty form and the
     * projectId.
     */
    @GetMapping("/")
    public String view(Model model,
                       @RequestParam(value = "projectId", required = false, defaultValue = "${toolbox.default-project-id}") String projectId) {
        HttpSession session = request.getSession();
        session.removeAttribute(SESSION_KEY);
        session.removeAttribute(SESSION_KEY_CUR_TABLE);

        TableResultInfo resultInfo = tableBeanService.loadTableInfos(projectId);
        if (resultInfo.isSuccess()) {
            session.setAttribute(SESSION_KEY, resultInfo);
            TableViewForm form = new TableViewForm();
            form.setInitFlag("1");
            form.setProjectId(projectId);
            this.reloadData(form, model);
            model.addAttribute("form", form);
        } else {
            model.addAttribute("form", new TableViewForm());
            model.addAttribute("projectId", projectId);
        }
        return "tableView/index";
    }

    /**
     * Builds one option per cached table, with value tableName and label "name:fullName", plus the
     * database version. The JDBC type keeps the form's value, else takes the cached dbType, else
     * the first entry of tableUtil's list.
     */
    private void reloadData(TableViewForm form, Model model) {
        TableResultInfo resultInfo = (TableResultInfo) request.getSession().getAttribute(SESSION_KEY);
        if (resultInfo != null) {

            List<OptionDto> tableList = new ArrayList<>();
            for (TableBean tb : resultInfo.getTableList()) {
                tableList.add(new OptionDto(tb.getTableName(), tb.getTableName() + ":" + tb.getTableFullName()));
            }
            form.setDbVer(resultInfo.getVer());
            form.setTableList(tableList);
            if (StringUtils.isEmpty(form.getJdbcDbType())) {
                form.setJdbcDbType(resultInfo.getDbType());
            }
        } else {
            form.setTableList(new ArrayList<>());
        }
        List<OperationDto> jdbcTypeList = setJdbcDbTypeList(model);
        if (StringUtils.isEmpty(form.getJdbcDbType()) && !jdbcTypeList.isEmpty()) {
            form.setJdbcDbType(jdbcTypeList.get(0).getValue());
        }
        model.addAttribute("projectId", form.getProjectId());
    }

    /**
     * Clears the current table first, so a search that finds nothing leaves the generate endpoints
     * returning ret -1. A missing cache is reloaded from the form's projectId, and only a
     * successful load is cached, so a failed load is retried on the next search.
     */
    @PostMapping(value = "/", params = "method=doSearch")
    public String doSearch(@ModelAttribute(name = "form") TableViewForm form, Model model ) {

        HttpSession session = request.getSession();
        session.removeAttribute(SESSION_KEY_CUR_TABLE);

        TableResultInfo resultInfo = (TableResultInfo) session.getAttribute(SESSION_KEY);
        if (resultInfo == null) {
            String projectId = form.getProjectId();
            resultInfo = tableBeanService.loadTableInfos(projectId);
            if (resultInfo.isSuccess()) {
                session.setAttribute(SESSION_KEY, resultInfo);
                form.setInitFlag("1");
            }
        }
        if (resultInfo.isSuccess()) {
            form.setInitFlag("1");
            String tableId = form.getTableId();
            String tableName = form.getTableName();
            // tableId takes precedence and is compared case-insensitively with table names;
            // tableName is tried only when tableId is empty, and it is compared with full names.
            if (!StringUtils.isEmpty(tableId)) {
                boolean isFind = false;
                for (TableBean tb : resultInfo.getTableList()) {
                    // The first match wins and becomes the session's current table for the
                    // generate endpoints.
                    if (tableId.equalsIgnoreCase(tb.getTableName())) {
                        form.setResultTableId(tb.getTableName());
                        form.setResultTableJavaName(EntityUtil.getJavaNameFromDbName(tb.getTableName(), true));
                        form.setResultTableName(tb.getTableFullName());
                        form.setDetailList(this.getFormDetailList(tb.getFieldList()));

                        session.setAttribute(SESSION_KEY_CUR_TABLE, tb);
                        isFind = true;
                        break;
                    }
                }

                // With no exact match, each table whose name contains the input, ignoring case, is
                // offered; for example "ord" lists both ORDERS and T_ORDER_LOG.
                if (!isFind) {
                    List<OptionDto> filterTableList = new ArrayList<>();
                    for (TableBean tb : resultInfo.getTableList()) {
                        if (tb.getTableName().toUpperCase().contains(tableId.toUpperCase())) {
                            filterTableList.add(new OptionDto(tb.getTableName(), tb.getTableName() + ":" + tb.getTableFullName()));
                        }
                    }
                    form.setFilterTableList(filterTableList);
                }
            } else if (!StringUtils.isEmpty(tableName)) {
                boolean isFind = false;
                for (TableBean tb : resultInfo.getTableList()) {
                    if (tableName.equalsIgnoreCase(tb.getTableFullName())) {
                        form.setResultTableId(tb.getTableName());
                        form.setResultTableJavaName(EntityUtil.getJavaNameFromDbName(tb.getTableName(), true));
                        form.setResultTableName(tb.getTableFullName());
                        form.setDetailList(this.getFormDetailList(tb.getFieldList()));
                        session.setAttribute(SESSION_KEY_CUR_TABLE, tb);
                        isFind = true;
                        break;
                    }
                }

                if (!isFind) {
                    List<OptionDto> filterTableList = new ArrayList<>();
                    for (TableBean tb : resultInfo.getTableList()) {
                        if (tb.getTableFullName().toUpperCase().contains(tableName.toUpperCase())) {
                            filterTableList.add(new OptionDto(tb.getTableName(), tb.getTableName() + ":" + tb.getTableFullName()));
                        }
                    }
                    form.setFilterTableList(filterTableList);
                }
            }
        }

        // Runs after every search, so the table list and JDBC type options are present even when
        // nothing matched.
        this.reloadData(form, model);
        return "tableView/index";
    }

    /**
     * Copies same-named properties from each FieldBean with Spring's BeanUtils, then derives
     * javaName from fieldName through EntityUtil, keeping fieldList's order.
     */
    private List<TableViewDTO> getFormDetailList(List<FieldBean> fieldList) {
        List<TableViewDTO> newFieldList = new ArrayList<>();
        for (FieldBean fb : fieldList) {
            TableViewDTO tableViewDto = new TableViewDTO();
            BeanUtils.copyProperties(fb, tableViewDto);
            tableViewDto.setJavaName(EntityUtil.getJavaNameFromDbName(tableViewDto.getFieldName(), true));
            newFieldList.add(tableViewDto);
        }
        return newFieldList;
    }

    /**
     * Returns baseDir/name only if its canonical path lies under baseDir's canonical path, and
     * throws IOException otherwise. The appended separator makes the test per path component: with
     * base /tmp/w, /tmp/w/t passes but /tmp/w2/t fails, as does "../t", which resolves to /tmp/t.
     */
    private static File resolveInside(File baseDir, String name) throws IOException {
        File target = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("path outside of work directory: " + name);
        }
        return target;
    }

    /**
     * Publishes tableUtil's JDBC type options to the model as jdbcDbTypeList and returns the same
     * list so that reloadData can pick a default from it.
     */
    private List<OperationDto> setJdbcDbTypeList(Model model) {
        List<OperationDto> list = tableUtil.getJdbcDbTypeList();
        model.addAttribute("jdbcDbTypeList", list);
        return list;
    }


}
