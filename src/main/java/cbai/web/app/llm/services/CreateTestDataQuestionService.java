/*
 * Creates and caches one CreateDataFromSql per project id, built from that project's table
 * definitions and the question from the toolbox.createTestData.question property. The first load
 * for a project reads table information through TableBeanService. Later loads reuse the cached
 * instance without rereading the definitions.
 */
package cbai.web.app.llm.services;

import cbai.util.StringUtils;
import cbai.web.app.common.dto.TableResultInfo;
import cbai.web.app.common.services.TableBeanService;
import cbai.web.exception.AppException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class CreateTestDataQuestionService {
    /**
     * Shared across requests, so access goes through a synchronized map. An entry is added only
     * after a successful load, so a failed project is retried on the next call.
     */
    private Map<String, CreateDataFromSql> holder = Collections.synchronizedMap(new HashMap<>());
    @Autowired
    private TableBeanService tableBeanService;
    /**
     * Passed to each new converter; an empty value makes the converter fall back to its built-in
     * default question.
     */
    @Value("${toolbox.createTestData.question}")
    private String question;

    public CreateDataFromSql load(String projectId) {
        if (StringUtils.isEmpty(projectId)) {
            throw new AppException("projectId can't ben null");
        }
        if (holder.containsKey(projectId)) {
            return holder.get(projectId);
        }
        TableResultInfo tableResult = tableBeanService.loadTableInfos(projectId);
        // A failed table lookup throws before anything is cached.
        if (!tableResult.isSuccess()) {
            throw new AppException("can't find dbinfo with project:" + projectId);
        }
        CreateDataFromSql createDataFromSql = new CreateDataFromSql(tableResult.getTableList(), question);
        holder.put(projectId, createDataFromSql);
        return createDataFromSql;
    }
}
