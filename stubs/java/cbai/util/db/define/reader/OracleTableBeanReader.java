/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.db.define.reader;

import cbai.util.dbaccess.DBConnection;

import java.sql.Connection;

/**
 * Oracle: the schema of the connecting user (upper-case). Oracle's driver reports comments only
 * with remarks reporting on; it is turned on reflectively so the driver is needed only at run time.
 */
public class OracleTableBeanReader extends JdbcTableBeanReader {

    public OracleTableBeanReader(DBConnection conn) {
        super(conn);
        setSchemas(new String[] {conn.getUsername().toUpperCase()});
    }

    @Override
    protected void prepare(Connection connection) throws Exception {
        Class<?> oracleConnection = Class.forName("oracle.jdbc.OracleConnection", false, connection.getClass().getClassLoader());
        oracleConnection.getMethod("setRemarksReporting", boolean.class).invoke(connection, true);
    }
}
