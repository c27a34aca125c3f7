package cbai.web.app.table.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class TableViewDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;

    private String fieldFullName;

    private String type;

    private String len;

    private String dotLen;

    private boolean key;

    private boolean notNull;

    private String comment;

    /** JAVA名 */
    private String javaName;
}
