/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util;

public class EntityUtil {

    /**
     * snake_case DB name to lowerCamel, e.g. USER_ID to userId. With toLower the name is
     * lower-cased first.
     */
    public static String getJavaNameFromDbName(String dbName, boolean toLower) {
        if (toLower) {
            dbName = dbName.toLowerCase();
        }
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : dbName.toCharArray()) {
            if (c == '_') {
                upper = sb.length() > 0;
            } else if (upper) {
                sb.append(Character.toUpperCase(c));
                upper = false;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
