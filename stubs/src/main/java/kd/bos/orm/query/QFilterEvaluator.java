// Stand-in for the host platform's ORM filtering: decides in memory whether one row matches a QFilter (the
// stand-in ORM loads rows and keeps those that match).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Row matching for QFilter.
 * <ul>
 * <li>valueOfPath gives the row's value at a (dotted) property path. A Collection means "any of these values" (entry
 * rows, multi-basedata): the condition holds when it holds for one of them, for every operator, so "not in",
 * "&lt;&gt;" and "not like" ask whether some value is outside. A Map (multi-language text) counts as its values.
 * A DynamicObject is compared by its pk.</li>
 * <li>Numbers compare numerically, dates by time (text such as '2023-01-01 00:00:00' is read as a date when the other
 * side is one), booleans against true/false, 1/0 and "1"/"0", everything else as text (case-sensitive).</li>
 * <li>As in SQL, a null value satisfies only "is null" and the empty markers.</li>
 * <li>like uses % and _ wildcards; ftlike and match are a case-insensitive "contains" of the value without its
 * outer % signs.</li>
 * <li>The HR empty markers (operator names containing "empty") and "= QEmptyValue" mean null, blank text or 0.</li>
 * <li>A number as property ("1 = 1", "1 != 1") is that constant.</li>
 * <li>Nests are combined left to right: [a, AND b, OR c] is (a AND b) OR c.</li>
 * </ul>
 */
public final class QFilterEvaluator {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd"};

    private QFilterEvaluator() {
    }

    public static boolean matches(QFilter filter, Function<String, Object> valueOfPath) {
        if (filter == null) {
            return true;
        }
        boolean result = matchesCondition(filter, valueOfPath);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            if (nest.isAnd()) {
                result = result && matches(nest.getFilter(), valueOfPath);
            } else {
                result = result || matches(nest.getFilter(), valueOfPath);
            }
        }
        return result;
    }

    private static boolean matchesCondition(QFilter filter, Function<String, Object> valueOfPath) {
        if (filter.isJoinSQLFilter()) {
            // A bare condition text is read as a filter expression of its own.
            return matches(QFilter.of(filter.getProperty()), valueOfPath);
        }
        String cp = filter.getCP().toLowerCase(Locale.ROOT);
        Object right = filter.getValue();
        if ("exists".equals(cp) || "not exists".equals(cp)) {
            // The value is a condition text such as "1 = 1", tested on the same row.
            boolean exists = right != null && matches(QFilter.of(right.toString()), valueOfPath);
            return "exists".equals(cp) == exists;
        }
        if (filter.isExpressValue() && right != null) {
            right = operandValue(right.toString().trim(), valueOfPath);
        }
        if (right instanceof MultiBaseDataFilterValue) {
            right = ((MultiBaseDataFilterValue) right).getValue();
        }
        Object left = operandValue(filter.getProperty(), valueOfPath);
        List<Object> leftValues = values(left);

        if (cp.contains("empty")) {
            return isEmpty(leftValues);
        }
        if (right instanceof QEmptyValue) {
            if ("=".equals(cp)) {
                return isEmpty(leftValues);
            }
            if ("<>".equals(cp) || "!=".equals(cp)) {
                return leftValues.stream().anyMatch(v -> !isEmptyValue(v));
            }
        }
        switch (cp) {
            case "is null":
                return leftValues.isEmpty() || leftValues.contains(null);
            case "is not null":
                return leftValues.stream().anyMatch(v -> v != null);
            default:
                Predicate<Object> test = condition(filter, cp, right);
                return leftValues.stream().anyMatch(v -> v != null && test.test(v));
        }
    }

    /**
     * A hash lookup for "in"/"=" lists of numbers and texts, built once per filter value, so a long id list is not
     * scanned for every row.
     */
    private static final class ValueSet {
        private final Object source;
        private final String kind;
        private final Set<String> keys;

        private ValueSet(Object source, String kind, Set<String> keys) {
            this.source = source;
            this.kind = kind;
            this.keys = keys;
        }
    }

    private static ValueSet valueSet(QFilter filter, Object right) {
        Object cached = filter.evaluatorCache;
        if (cached instanceof ValueSet && ((ValueSet) cached).source == right) {
            return (ValueSet) cached;
        }
        Set<String> keys = new HashSet<>();
        String kind = null;
        for (Object item : QFilter.toList(right)) {
            String key = key(normalize(item));
            if (key == null || (kind != null && !key.startsWith(kind))) {
                keys = null;
                break;
            }
            kind = key.substring(0, 2);
            keys.add(key);
        }
        ValueSet valueSet = new ValueSet(right, kind, keys);
        filter.evaluatorCache = valueSet;
        return valueSet;
    }

    /**
     * The lookup key of a number ("n:" and its numeric value) or a text ("s:" and the text); null for other types.
     * The lookup is used only when the row value and every listed value have the same kind, so mixed lists keep the
     * full comparison rules.
     */
    private static String key(Object value) {
        if (value instanceof Number) {
            BigDecimal decimal = toDecimal(value);
            return decimal.signum() == 0 ? "n:0" : "n:" + decimal.stripTrailingZeros().toPlainString();
        }
        if (value instanceof String) {
            return "s:" + value;
        }
        return null;
    }

    private static boolean inValues(QFilter filter, Object left, Object right) {
        if (right instanceof Collection || (right != null && right.getClass().isArray())) {
            ValueSet valueSet = valueSet(filter, right);
            String leftKey = key(normalize(left));
            if (valueSet.keys != null && leftKey != null && (valueSet.kind == null || leftKey.startsWith(valueSet.kind))) {
                return valueSet.keys.contains(leftKey);
            }
        }
        return equalsAny(left, right);
    }

    private static Predicate<Object> condition(QFilter filter, String cp, Object right) {
        switch (cp) {
            case "=":
            case "==":
            case "in":
                return v -> inValues(filter, v, right);
            case "<>":
            case "!=":
            case "not in":
                return v -> !inValues(filter, v, right);
            case ">":
                return v -> right != null && compareTo(v, right) > 0;
            case ">=":
                return v -> right != null && compareTo(v, right) >= 0;
            case "<":
                return v -> right != null && compareTo(v, right) < 0;
            case "<=":
                return v -> right != null && compareTo(v, right) <= 0;
            case "like":
                Pattern likePattern = likePattern(right);
                return v -> likePattern.matcher(text(v)).matches();
            case "not like":
                Pattern notLikePattern = likePattern(right);
                return v -> !notLikePattern.matcher(text(v)).matches();
            case "ftlike":
            case "match":
                String word = stripPercent(right == null ? "" : text(right)).toLowerCase(Locale.ROOT);
                return v -> text(v).toLowerCase(Locale.ROOT).contains(word);
            default:
                throw new IllegalArgumentException("QFilter compare operator not supported: " + cp);
        }
    }

    /**
     * The value of a property or express operand: a number written as the operand is that number, anything else is
     * looked up in the row.
     */
    private static Object operandValue(String operand, Function<String, Object> valueOfPath) {
        if (operand != null && NUMBER.matcher(operand).matches()) {
            return new BigDecimal(operand);
        }
        return valueOfPath.apply(operand);
    }

    /**
     * The single values a row holds at a path: the items of a collection or array, the texts of a multi-language
     * map, or the one value itself (null included).
     */
    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof DynamicObject) {
            values.add(value);
        } else if (value instanceof Collection || (value != null && value.getClass().isArray())) {
            for (Object item : QFilter.toList(value)) {
                values.addAll(values(item));
            }
        } else if (value instanceof Map) {
            values.addAll(((Map<?, ?>) value).values());
        } else {
            values.add(value);
        }
        return values;
    }

    private static boolean isEmpty(List<Object> leftValues) {
        return leftValues.isEmpty() || leftValues.stream().anyMatch(QFilterEvaluator::isEmptyValue);
    }

    private static boolean isEmptyValue(Object value) {
        Object v = normalize(value);
        if (v == null) {
            return true;
        }
        if (v instanceof Number) {
            return toDecimal(v).signum() == 0;
        }
        return v instanceof String && ((String) v).trim().isEmpty();
    }

    private static boolean equalsAny(Object left, Object right) {
        if (right instanceof Collection || (right != null && right.getClass().isArray())) {
            for (Object item : QFilter.toList(right)) {
                if (valueEquals(left, item)) {
                    return true;
                }
            }
            return false;
        }
        return valueEquals(left, right);
    }

    private static boolean valueEquals(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a == null || b == null) {
            return a == b;
        }
        if (a.equals(b)) {
            return true;
        }
        Integer cmp = tryCompare(a, b);
        return cmp != null ? cmp == 0 : text(a).equals(text(b));
    }

    private static int compareTo(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        Integer cmp = tryCompare(a, b);
        return cmp != null ? cmp : text(a).compareTo(text(b));
    }

    /**
     * Compares by number, date or boolean when either side has that type and the other side can be read as one;
     * null when the two are compared as text.
     */
    private static Integer tryCompare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Long x = toTime(a);
            Long y = toTime(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            Boolean y = toBoolean(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return null;
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof Instant) {
            return Date.from((Instant) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof String && NUMBER.matcher(((String) value).trim()).matches()) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }

    private static Long toTime(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            for (String pattern : DATE_PATTERNS) {
                if (text.length() != pattern.replace("'", "").length()) {
                    continue;
                }
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                try {
                    return format.parse(text).getTime();
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
                return Boolean.TRUE;
            }
            if ("0".equals(text) || "false".equalsIgnoreCase(text) || text.isEmpty()) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    private static String text(Object value) {
        Object v = normalize(value);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }

    private static Pattern likePattern(Object right) {
        String like = right == null ? "" : text(right);
        StringBuilder regex = new StringBuilder(like.length() + 8);
        StringBuilder literal = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%' || c == '_') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '%' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static String stripPercent(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && value.charAt(start) == '%') {
            start++;
        }
        while (end > start && value.charAt(end - 1) == '%') {
            end--;
        }
        return value.substring(start, end);
    }
}
