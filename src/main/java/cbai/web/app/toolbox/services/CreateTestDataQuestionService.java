/*
 * Caches one prompt builder per project id. Each one is built from the project's table
 * definitions, loaded through TableBeanService, and from the question configured in properties.
 */
package cbai.web.app.toolbox.services;

import cbai.util.StringUtils;
import cbai.web.app.common.dto.TableResultInfo;
import cbai.web.app.common.services.TableBeanService;
import cbai.web.exception.AppException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CreateTestDataQuestionService {
    /**
     * Entries are never removed, so a project's table definitions are loaded once and served from
     * here for the life of the service.
     */
    private Map<String,CreateDataFromSql> holder = Collections.synchronizedMap(new HashMap<>());
    @Autowired
    private TableBeanService tableBeanService;
    @Value("${toolbox.createTestData.question}")
    private String question;

    /**
     * An empty or null id is rejected. A failed table load throws and caches nothing, so the next
     * call retries the load.
     */
    public CreateDataFromSql load(String projectId) {
        if(StringUtils.isEmpty(projectId)){
            throw new AppException("projectId can't ben null");
        }
        if(holder.containsKey(projectId)) {
            return holder.get(projectId);
        }
        TableResultInfo tableResult = tableBeanService.loadTableInfos(projectId);
        if(!tableResult.isSuccess()) {
            throw new AppException("can't find dbinfo with project:"+projectId);
        }
        // A blank configured question makes the constructor use its built-in default.
        CreateDataFromSql createDataFromSql = new CreateDataFromSql(tableResult.getTableList(),question);
        holder.put(projectId, createDataFromSql);
        return createDataFromSql;
    }
}
