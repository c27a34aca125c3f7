/*
 * Carries the table-view page's bound request values and the data shown back, with accessors
 * generated by Lombok; the controller's doSearch and reloadData fill its result, list and JDBC
 * type fields.
 */
package cbai.web.app.table.form;

import cbai.web.app.common.dto.OptionDto;
import cbai.web.app.table.dto.TableViewDTO;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/*
  表定义预览 Form
*/
@Data
public class TableViewForm implements Serializable {
    private static final long serialVersionUID = 1L;
    private String dbVer;
    private String tableId;
    private String tableName;
    private List<TableViewDTO> detailList;
    // 所选择的项目ID
    private String projectId;
    // JDBC数据库类型
    private String jdbcDbType;
    // 初始状态标记
    private String initFlag;
    // 选中表索引
    private String selectedTableId;

    private List<OptionDto> tableList;

    /**
     * Filled by doSearch with partial matches when no table matches exactly.
     */
    private List<OptionDto> filterTableList;

    // 已选过滤表的选择框序号
    private String selectedFilterTableId;
    // tableArea options长度
    private String tableArea_length;
    // 表SQL显示文本
    private String sqlTextArea;
    // 表JAVA显示文本
    private String javaTextArea;
    // 选中表ID
    private String resultTableId;
    // 生成bean名称
    private String resultTableJavaName;
    // 选中表名
    private String resultTableName;

    private String downloadFlg = "0";

    /**
     * Default package base, kept when the bound request does not supply one.
     */
    private String basePkg = "example";



}
