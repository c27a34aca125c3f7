/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** Joins the values with a comma. */
    public static String join(Object[] array) {
        return org.apache.commons.lang3.StringUtils.join(array, ",");
    }
}
