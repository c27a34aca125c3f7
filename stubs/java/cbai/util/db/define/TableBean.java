/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.db.define;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class TableBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum TableType {
        TABLE, VIEW
    }

    /** 物理名 */
    private String tableName;

    /** 论理名 */
    private String tableFullName;

    private TableType tableType = TableType.TABLE;

    private List<FieldBean> fieldList = new ArrayList<>();

    private String sourceName;
}
