/*
 * Formats the current time in the default time zone; Locale.US keeps the digits ASCII whatever the
 * device language.
 */
package mellevel.alpha.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {
    /**
     * Local time in the form of the tables' datetime('now','localtime') defaults.
     */
    public static String getNowDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
