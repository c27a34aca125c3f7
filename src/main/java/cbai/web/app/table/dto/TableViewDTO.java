/*
 * Adds the Java name to a FieldBean's column attributes; equals and hashCode also compare the
 * inherited FieldBean fields.
 */
package cbai.web.app.table.dto;

import cbai.util.db.define.FieldBean;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 表定义预览的字段（FieldBean的属性加JAVA名）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TableViewDTO extends FieldBean {

    private static final long serialVersionUID = 1L;

    /** JAVA名 */
    private String javaName;
}
