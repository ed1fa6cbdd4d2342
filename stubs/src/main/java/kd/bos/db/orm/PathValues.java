// Stand-in helper of the ORM stand-in: reads a (dotted) property path of a loaded DynamicObject the way filters,
// order-by strings and flat query selectors use it.
package kd.bos.db.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.metadata.schema.EntitySchemas;

public final class PathValues {

    private static final String MUL_REF = "fbasedataid";

    private PathValues() {
    }

    /**
     * The value at a path such as "essyncschemeid.searchobj.number", "searchpage.fbasedataid.number" or
     * "entryentity.subentryentity.grade.id". Going through an entry or a multi-select base data gives a
     * Collection of the values of all its rows (a multi-select base data at the end gives its referenced rows).
     * References stay DynamicObjects, multi-language texts become their text, an empty reference gives null.
     * An unknown property of a schema entity throws.
     */
    public static Object valueOf(DynamicObject row, String path) {
        List<Object> current = Collections.singletonList(row);
        boolean many = false;
        boolean mulBasedataItems = false;
        for (String segment : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object each : current) {
                if (!(each instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject object = (DynamicObject) each;
                if (mulBasedataItems && !object.containsProperty(segment)) {
                    // "searchpage.number" reads the referenced row, like "searchpage.fbasedataid.number"
                    object = (DynamicObject) object.get(MUL_REF);
                    if (object == null) {
                        continue;
                    }
                }
                if (!object.containsProperty(segment) && !segment.toLowerCase().endsWith("_id")) {
                    if (EntitySchemas.get().isPlaceholder(object.getDataEntityType())) {
                        continue;
                    }
                    throw new IllegalArgumentException("Property '" + segment + "' of '" + path + "' does not exist in "
                            + object.getDataEntityType().getName());
                }
                Object value = object.get(segment);
                if (value instanceof DynamicObjectCollection) {
                    many = true;
                    next.addAll((DynamicObjectCollection) value);
                } else {
                    next.add(value);
                }
            }
            current = next;
            mulBasedataItems = current.stream().anyMatch(each -> each instanceof DynamicObject
                    && ((DynamicObject) each).getDataEntityType().getProperty(MUL_REF) != null
                    && ((DynamicObject) each).getDataEntityType().getProperty("pkid") != null);
        }
        List<Object> values = new ArrayList<>(current.size());
        for (Object value : current) {
            if (mulBasedataItems && value instanceof DynamicObject) {
                // a multi-select base data at the end of the path gives its referenced rows
                value = ((DynamicObject) value).get(MUL_REF);
            }
            values.add(value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
        }
        if (many) {
            return values;
        }
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The value at a path as a flat query returns it: references give their pk.
     */
    public static Object flatValueOf(DynamicObject row, String path) {
        Object value = valueOf(row, path);
        if (value instanceof Collection) {
            List<Object> values = new ArrayList<>();
            for (Object each : (Collection<?>) value) {
                values.add(each instanceof DynamicObject ? ((DynamicObject) each).getPkValue() : each);
            }
            return values;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * Orders rows by an order-by string such as "actualfinishtime desc,createtime desc"; nulls come first when
     * ascending, last when descending.
     */
    public static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> compare(sortValue(a, path), sortValue(b, path));
            one = desc ? one.reversed() : one;
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    private static Object sortValue(DynamicObject row, String path) {
        Object value = flatValueOf(row, path);
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            return values.isEmpty() ? null : values.iterator().next();
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass().equals(b.getClass())) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
