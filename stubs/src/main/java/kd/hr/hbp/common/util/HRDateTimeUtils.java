// Stand-in for the HR base layer's date helpers (kd.hr.hbp.common.util.HRDateTimeUtils): parses the date texts
// found in stored conditions.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private HRDateTimeUtils() {
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd" (the longest pattern that fits the
     * whole text); anything else throws ParseException.
     */
    public static Date parseDate(String dateStr) throws ParseException {
        if (dateStr == null) {
            throw new ParseException("date text is null", 0);
        }
        String text = dateStr.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: " + dateStr, 0);
    }
}
