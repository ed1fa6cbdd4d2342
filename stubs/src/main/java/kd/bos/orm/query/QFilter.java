// Stand-in for the host platform's ORM filter (kd.bos.orm.query.QFilter): one "property cp value" condition plus
// and/or nests, parsed from filter text by QFilter.of and evaluated in memory by QFilterEvaluator.
package kd.bos.orm.query;

import java.io.Serializable;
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
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition "property cp value" with a list of nests. Nests are combined left to right:
 * [a, AND b, OR c] means (a AND b) OR c, and a nest whose filter has nests of its own is one
 * bracketed unit.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String AND = "AND";

    private static final String OR = "OR";

    private String property;

    private String cp;

    private Object value;

    private boolean expressValue;

    private final List<QFilterNest> nests = new ArrayList<>();

    /**
     * QFilterEvaluator's lookup set for the current value of an in/= condition, kept across rows.
     */
    transient volatile Object evaluatorCache;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim();
        this.value = value;
    }

    QFilter(String property, String cp, Object value, boolean expressValue) {
        this(property, cp, value);
        this.expressValue = expressValue;
    }

    /**
     * Parses a filter expression such as "name = 'x' AND (age > 3 OR code in ('a','b'))".
     */
    public static QFilter of(String expression) {
        return of(expression, new Object[0]);
    }

    /**
     * Parses a filter expression whose "?" markers are bound, in order, to the given parameters.
     */
    public static QFilter of(String expression, Object... params) {
        return new QFilterParser(expression, params).parse();
    }

    public QFilter and(String property, String cp, Object value) {
        return addNest(AND, new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return addNest(OR, filter);
    }

    QFilter and(QFilter filter) {
        return addNest(AND, filter);
    }

    private QFilter addNest(String op, QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(op, filter));
        }
        return this;
    }

    /**
     * The nests of this filter; with copy the nest filters are deep copies, otherwise the live
     * filters are returned (changing them changes this filter).
     */
    public List<QFilterNest> getNests(boolean copy) {
        if (!copy) {
            return Collections.unmodifiableList(nests);
        }
        List<QFilterNest> copies = new ArrayList<>(nests.size());
        for (QFilterNest nest : nests) {
            copies.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        return copies;
    }

    /**
     * Applies the function to this filter and, recursively, to every nested filter, and builds a
     * new filter from the results. The function sees each filter with its nests; what it returns
     * replaces that filter's own condition (its own nests are kept as a bracketed unit), and the
     * transformed nests are appended again with their operators. A null result drops the
     * condition.
     */
    public QFilter trans(Function<QFilter, QFilter> function) {
        QFilter result = function.apply(this);
        QFilter head = null;
        if (result == this) {
            head = this.__copy(false);
        } else if (result != null) {
            head = result.copy();
        }
        for (QFilterNest nest : new ArrayList<>(nests)) {
            QFilter nestResult = nest.getFilter().trans(function);
            if (nestResult == null) {
                continue;
            }
            if (head == null) {
                head = nestResult;
            } else {
                head.addNest(nest.getOp(), nestResult);
            }
        }
        return head;
    }

    public QFilter copy() {
        return __copy(true);
    }

    /**
     * Copies this filter; the nests (deep copies) only when withNests is true. Values are shared.
     */
    public QFilter __copy(boolean withNests) {
        QFilter copy = new QFilter(property, cp, value, expressValue);
        if (withNests) {
            for (QFilterNest nest : nests) {
                copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
            }
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public Object getOriginValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp == null ? null : cp.trim();
    }

    public void __setValue(Object value) {
        this.value = value;
        this.expressValue = false;
    }

    /**
     * True when the value is an expression (for example another property) rather than a
     * parameter value.
     */
    public boolean isExpressValue() {
        return expressValue;
    }

    /**
     * True when the filter is a bare SQL condition held in the property, with no operator.
     */
    public boolean isJoinSQLFilter() {
        return cp == null || cp.isEmpty();
    }

    /**
     * How the value is matched beyond its literal text: a full-text like ("ftlike"/"match") on a
     * value without its own % wildcards matches the value as contained text. Like filters keep
     * their wildcards in the value itself and get the plain hint.
     */
    public QFilterHint getQFilterHint() {
        if (cp != null && value instanceof String && !expressValue
                && ("ftlike".equalsIgnoreCase(cp) || "match".equalsIgnoreCase(cp))) {
            String text = (String) value;
            if (!text.startsWith("%") && !text.endsWith("%")) {
                return QFilterHint.CONTAINS;
            }
        }
        return QFilterHint.NONE;
    }

    @Override
    public String toString() {
        return __toStringWithParamEncode(QFilter::encodeValue);
    }

    /**
     * The filter as text, with each value written by the given encoder; "in" and "not in" values
     * are put in brackets, express values are written as they are.
     */
    public String __toStringWithParamEncode(Function<Object, String> paramEncode) {
        StringBuilder s = new StringBuilder(64);
        if (isJoinSQLFilter()) {
            s.append(property);
        } else {
            s.append(property).append(' ').append(cp);
            String lcp = cp.toLowerCase();
            if (expressValue) {
                s.append(' ').append(value);
            } else if ("in".equals(lcp) || "not in".equals(lcp)) {
                s.append(" (").append(paramEncode.apply(value)).append(')');
            } else if (!"is null".equals(lcp) && !"is not null".equals(lcp)) {
                s.append(' ').append(paramEncode.apply(value));
            }
        }
        boolean orSinceBracket = false;
        for (QFilterNest nest : nests) {
            // Nests combine left to right, so an AND after an OR brackets everything before it.
            if (nest.isAnd() && orSinceBracket) {
                s.insert(0, '(').append(')');
                orSinceBracket = false;
            }
            if (!nest.isAnd()) {
                orSinceBracket = true;
            }
            QFilter nestFilter = nest.getFilter();
            String nestText = nestFilter.__toStringWithParamEncode(paramEncode);
            s.append(' ').append(nest.getOp()).append(' ');
            if (nestFilter.nests.isEmpty()) {
                s.append(nestText);
            } else {
                s.append('(').append(nestText).append(')');
            }
        }
        return s.toString();
    }

    private static String encodeValue(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof DynamicObject) {
            return encodeValue(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        if (value instanceof QEmptyValue) {
            return "''";
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            StringBuilder s = new StringBuilder();
            for (Object item : toList(value)) {
                if (s.length() > 0) {
                    s.append(", ");
                }
                s.append(encodeValue(item));
            }
            return s.toString();
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /**
     * JSON text of the whole filter tree; fromSerializedString gives back an equal filter, with
     * the value types kept.
     */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String serialized) {
        if (serialized == null || serialized.trim().isEmpty()) {
            return null;
        }
        return fromJson(JSON.parseObject(serialized));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", valueToJson(value));
        json.put("express", expressValue);
        JSONArray nestArr = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject nestJson = new JSONObject(true);
            nestJson.put("op", nest.getOp());
            nestJson.put("filter", nest.getFilter().toJson());
            nestArr.add(nestJson);
        }
        json.put("nests", nestArr);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"),
                valueFromJson(json.getJSONObject("value")), json.getBooleanValue("express"));
        JSONArray nestArr = json.getJSONArray("nests");
        if (nestArr != null) {
            for (int i = 0; i < nestArr.size(); i++) {
                JSONObject nestJson = nestArr.getJSONObject(i);
                filter.addNest(nestJson.getString("op"), fromJson(nestJson.getJSONObject("filter")));
            }
        }
        return filter;
    }

    private static JSONObject valueToJson(Object value) {
        if (value == null) {
            return null;
        }
        JSONObject json = new JSONObject(true);
        if (value instanceof DynamicObject) {
            return valueToJson(((DynamicObject) value).getPkValue());
        } else if (value instanceof String || value instanceof Character) {
            json.put("t", "string");
            json.put("v", value.toString());
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            json.put("t", "int");
            json.put("v", ((Number) value).intValue());
        } else if (value instanceof Long) {
            json.put("t", "long");
            json.put("v", value);
        } else if (value instanceof Number) {
            json.put("t", "decimal");
            json.put("v", new BigDecimal(value.toString()).toPlainString());
        } else if (value instanceof Boolean) {
            json.put("t", "boolean");
            json.put("v", value);
        } else if (value instanceof Date) {
            json.put("t", "date");
            json.put("v", ((Date) value).getTime());
        } else if (value instanceof QEmptyValue) {
            json.put("t", "empty");
        } else if (value instanceof Set || value instanceof Collection || value.getClass().isArray()) {
            json.put("t", value instanceof Set ? "set" : (value instanceof Collection ? "list" : "array"));
            JSONArray items = new JSONArray();
            for (Object item : toList(value)) {
                items.add(valueToJson(item));
            }
            json.put("v", items);
        } else {
            json.put("t", "string");
            json.put("v", String.valueOf(value));
        }
        return json;
    }

    private static Object valueFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        String type = json.getString("t");
        switch (type) {
            case "int":
                return json.getInteger("v");
            case "long":
                return json.getLong("v");
            case "decimal":
                return new BigDecimal(json.getString("v"));
            case "boolean":
                return json.getBoolean("v");
            case "date":
                return new Date(json.getLongValue("v"));
            case "empty":
                return new QEmptyValue();
            case "set":
            case "list":
            case "array":
                JSONArray items = json.getJSONArray("v");
                List<Object> list = new ArrayList<>(items.size());
                for (int i = 0; i < items.size(); i++) {
                    list.add(valueFromJson(items.getJSONObject(i)));
                }
                if ("set".equals(type)) {
                    return new LinkedHashSet<>(list);
                }
                return "array".equals(type) ? list.toArray() : list;
            default:
                return json.getString("v");
        }
    }

    /**
     * One nest: the operator ("AND" or "OR") that joins the filter to what comes before it.
     */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;

        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return AND.equals(op);
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
