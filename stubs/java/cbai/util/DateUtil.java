/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
