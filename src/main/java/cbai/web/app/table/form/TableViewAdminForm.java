/*
 * Form for the table admin page. It holds how the tables are loaded (selMod), the database
 * version, the JDBC connection settings or an uploaded file, the project to delete and the project
 * list to show.
 */
package cbai.web.app.table.form;

import cbai.web.app.common.dto.TableResultInfo;
import cbai.web.app.common.form.BaseForm;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class TableViewAdminForm extends BaseForm {

	private static final long serialVersionUID = 1L;

	/** jdbc or upload */
	private String selMod;

	private String dbVer;

	private String jdbcDbType;

	private String jdbcUrl;

	private String jdbcUser;

	private String jdbcPassword;

	private String jdbcSchemas;

	/** アップロードファイル */
	private transient MultipartFile file;

	/** 削除対象のプロジェクトID */
	private String projectIdForDel;

	private List<TableResultInfo> detailList;
}
