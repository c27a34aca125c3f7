/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.db.define.reader;

import cbai.util.dbaccess.DBConnection;

public class SqlserverTableBeanReader extends JdbcTableBeanReader {

    public SqlserverTableBeanReader(DBConnection conn, String[] schemas) {
        super(conn);
        setSchemas(schemas);
    }
}
