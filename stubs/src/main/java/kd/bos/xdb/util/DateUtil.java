// Stand-in for the host platform's date helper (kd.bos.xdb.util.DateUtil).
package kd.bos.xdb.util;

import java.text.SimpleDateFormat;

public class DateUtil {

    public static SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
