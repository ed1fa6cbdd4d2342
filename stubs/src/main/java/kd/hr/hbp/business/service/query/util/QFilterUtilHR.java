// Stand-in for the HR base layer's filter value helper (kd.hr.hbp.business.service.query.util.QFilterUtilHR):
// de-duplicates "in" values and renders filter values as readable text.
package kd.hr.hbp.business.service.query.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;

public class QFilterUtilHR {

    private QFilterUtilHR() {
    }

    /**
     * The values of an "in" operand (a Collection, an array or a single value) without nulls and duplicates, in
     * their first order.
     */
    public static Object[] getWithoutDuplicateInValues(Object value) {
        Set<Object> values = new LinkedHashSet<>();
        for (Object item : toList(value)) {
            if (item != null) {
                values.add(item);
            }
        }
        return values.toArray();
    }

    /**
     * A filter value as text: text (quotes doubled) and dates in single quotes (dates as yyyy-MM-dd HH:mm:ss), numbers and booleans
     * as they are, a referenced object as its primary key, several values separated by commas, null as "null".
     */
    public static String parametertoString(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            return toList(value).stream().map(QFilterUtilHR::parametertoString).collect(Collectors.joining(","));
        }
        if (value instanceof DataEntityBase) {
            return parametertoString(((DataEntityBase) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    private static List<Object> toList(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            List<Object> list = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }
}
