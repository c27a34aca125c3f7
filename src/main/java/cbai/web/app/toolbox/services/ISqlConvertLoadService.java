/*
 * Contract for building a project's SQL converter from its table definitions.
 */
package cbai.web.app.toolbox.services;

import cbai.util.db.define.TableBean;
import cbai.util.sqlconvert.SqlConverterAbstract;

import java.util.List;

public interface ISqlConvertLoadService {
    SqlConverterAbstract execute(String projectId,List<TableBean> tableList);
}
