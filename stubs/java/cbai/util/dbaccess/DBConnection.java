/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.dbaccess;

import java.sql.Connection;
import java.sql.SQLException;

public class DBConnection implements AutoCloseable {

    private final Connection connection;
    private final String url;
    private final String username;

    public DBConnection(Connection connection, String url, String username) {
        this.connection = connection;
        this.url = url;
        this.username = username;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }
}
