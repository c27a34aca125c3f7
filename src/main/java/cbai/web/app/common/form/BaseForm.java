/*
 * A serializable form base holding project ID, project name and a table-area field; Lombok @Data
 * generates its accessors, equals, hashCode and toString.
 */
package cbai.web.app.common.form;

import java.io.Serializable;

import lombok.Data;

@Data
public class BaseForm implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 项目ID */
	private String projectId;

	/** 项目名 */
	private String projectName;
	
	/** 表的情報有無 */
	private String tableArea_length;
}
