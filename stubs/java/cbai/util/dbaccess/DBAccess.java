/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.dbaccess;

import java.sql.DriverManager;
import java.sql.SQLException;

public class DBAccess {

    private final String url;
    private final String user;
    private final String password;

    public DBAccess(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public DBConnection getConnection() throws SQLException {
        return new DBConnection(DriverManager.getConnection(url, user, password), url, user);
    }
}
