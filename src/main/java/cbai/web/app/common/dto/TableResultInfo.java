/*
 * Result of loading a project's tables: the project fields, both versions, the TableBean list and
 * a success flag that callers check before they use tableList.
 */
package cbai.web.app.common.dto;

import cbai.util.db.define.TableBean;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class TableResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String projectId;

    private String projectName;

    /** 项目一览用的版本 */
    private String dbVer;

    /** 表信息的版本 */
    private String ver;

    private String dbType;

    private List<TableBean> tableList;

    private boolean success;
}
