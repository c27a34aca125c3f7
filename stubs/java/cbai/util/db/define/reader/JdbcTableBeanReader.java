/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.db.define.reader;

import cbai.util.db.define.FieldBean;
import cbai.util.db.define.TableBean;
import cbai.util.dbaccess.DBConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tables and views of the given schemas read from {@link DatabaseMetaData}. Logical names come
 * from the remarks (comments), the physical name where there is none.
 */
public class JdbcTableBeanReader implements ITableBeanReader {

    protected final DBConnection conn;

    /** null reads all schemas. */
    private String[] schemas;

    public JdbcTableBeanReader(DBConnection conn) {
        this.conn = conn;
    }

    /** Comma-separated schema names; empty reads all schemas. */
    public void setSchemas(String schemas) {
        setSchemas(schemas == null ? null : schemas.split(","));
    }

    protected void setSchemas(String[] schemas) {
        String[] list = schemas == null ? new String[0]
                : Arrays.stream(schemas).filter(s -> s != null).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
        this.schemas = list.length == 0 ? null : list;
    }

    /** Hook for database-specific connection settings before reading. */
    protected void prepare(Connection connection) throws Exception {
    }

    @Override
    public List<TableBean> readTableList() throws Exception {
        Connection connection = conn.getConnection();
        prepare(connection);
        DatabaseMetaData md = connection.getMetaData();
        String esc = md.getSearchStringEscape();
        List<TableBean> tableList = new ArrayList<>();
        for (String schema : schemas == null ? new String[] {null} : schemas) {
            List<String[]> found = new ArrayList<>();
            try (ResultSet rs = md.getTables(null, escape(schema, esc), "%", new String[] {"TABLE", "VIEW"})) {
                while (rs.next()) {
                    TableBean table = new TableBean();
                    table.setTableName(rs.getString("TABLE_NAME"));
                    table.setTableFullName(orName(rs.getString("REMARKS"), table.getTableName()));
                    table.setTableType("VIEW".equalsIgnoreCase(rs.getString("TABLE_TYPE")) ? TableBean.TableType.VIEW : TableBean.TableType.TABLE);
                    tableList.add(table);
                    found.add(new String[] {rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM")});
                }
            }
            for (int i = 0; i < found.size(); i++) {
                TableBean table = tableList.get(tableList.size() - found.size() + i);
                readFields(md, esc, found.get(i)[0], found.get(i)[1], table);
            }
        }
        return tableList;
    }

    private void readFields(DatabaseMetaData md, String esc, String catalog, String schema, TableBean table) throws SQLException {
        Set<String> keys = new HashSet<>();
        try (ResultSet rs = md.getPrimaryKeys(catalog, schema, table.getTableName())) {
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME"));
            }
        }
        try (ResultSet rs = md.getColumns(catalog, escape(schema, esc), escape(table.getTableName(), esc), "%")) {
            while (rs.next()) {
                FieldBean field = new FieldBean();
                field.setFieldName(rs.getString("COLUMN_NAME"));
                field.setComment(rs.getString("REMARKS"));
                field.setFieldFullName(orName(field.getComment(), field.getFieldName()));
                field.setType(rs.getString("TYPE_NAME"));
                field.setLen(rs.getString("COLUMN_SIZE"));
                field.setDotLen(rs.getString("DECIMAL_DIGITS"));
                field.setNotNull(rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls);
                field.setKey(keys.contains(field.getFieldName()));
                table.getFieldList().add(field);
            }
        }
    }

    private static String orName(String remarks, String name) {
        return remarks == null || remarks.trim().isEmpty() ? name : remarks;
    }

    /** Escapes the search pattern wildcards so a name matches only itself. */
    private static String escape(String name, String esc) {
        if (name == null || esc == null || esc.isEmpty()) {
            return name;
        }
        return name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
    }
}
