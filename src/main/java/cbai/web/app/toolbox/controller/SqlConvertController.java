/*
 * Serves /toolbox/convert when selMod is sqlConvert. It loads the project's table definitions,
 * builds a converter for them and returns the converted SQL as plain response text. Every outcome,
 * including a project without tables or an exception, answers with a string rather than an error
 * page.
 */
package cbai.web.app.toolbox.controller;

import cbai.util.sqlconvert.SqlConverterAbstract;
import cbai.web.app.common.dto.TableResultInfo;
import cbai.web.app.common.services.TableBeanService;
import cbai.web.app.toolbox.services.ISqlConvertLoadService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("toolbox")
@RestController
public class SqlConvertController {
    private static final Logger log = LoggerFactory.getLogger(SqlConvertController.class);

    @Autowired
    private TableBeanService tableBeanService;

    @Autowired
    private ISqlConvertLoadService sqlConvertLoadService;

    /**
     * Chosen by selMod=sqlConvert. The logical table and column names in srcValue become the
     * physical names of the project's tables.
     */
    @PostMapping(value = "/convert", params = "selMod=sqlConvert")
    public String convert(@RequestParam(value = "srcValue", required = true) String srcValue
            , @RequestParam("projectId") String projectId) {
        String output = "";
        try {
            log.debug("input:" + srcValue);
            TableResultInfo tableResult = tableBeanService.loadTableInfos(projectId);
            // A project without loaded tables gets a message that names it, instead of a
            // conversion.
            if (!tableResult.isSuccess()) {
                output = "can't find dbinfo with project:" + projectId;
            } else {
                // The converter is built for each request from the loaded table list. The tests
                // show 用户名 and 用户 becoming USER_NAME and M_USER.
                SqlConverterAbstract converter = sqlConvertLoadService.execute(projectId, tableResult.getTableList());
                output = converter.convert(srcValue);
            }
        } catch (Exception e) {
            log.error("sqlConvert", e);
            // The message is returned as the body, so callers see errors as ordinary text.
            output = e.getMessage();
        }
        log.debug("output:" + output);
        return output;
    }

}
