/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.db.define;

import java.io.Serializable;

import lombok.Data;

@Data
public class FieldBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 物理名 */
    private String fieldName;

    /** 论理名 */
    private String fieldFullName;

    private String type;

    private String len;

    private String dotLen;

    private boolean key;

    private boolean notNull;

    private String comment;
}
