/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.db.define.reader;

import cbai.util.dbaccess.DBConnection;

/** PostgreSQL: comments (COMMENT ON) come through the JDBC metadata remarks. */
public class PostgresqlTableBeanReader extends JdbcTableBeanReader {

    public PostgresqlTableBeanReader(DBConnection conn, String[] schemas) {
        super(conn);
        setSchemas(schemas);
    }
}
