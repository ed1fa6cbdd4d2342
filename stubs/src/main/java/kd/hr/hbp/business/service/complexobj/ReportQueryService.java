// Stand-in for the HR base layer's complex-object query (kd.hr.hbp.business.service.complexobj.ReportQueryService):
// joins the rows of the main entity and its related entities in memory, filters them and returns the selected
// fields by alias.
package kd.hr.hbp.business.service.complexobj;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterEvaluator;
import kd.hr.hbp.business.service.complexobj.util.DataTypeConvertUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * How the query runs:
 * <ul>
 * <li>The main entity's rows are loaded (filters that only name main-entity fields are handed to the load).</li>
 * <li>Each join relation, in list order (parents before children), joins the rows of its entity to the rows built
 * so far. All condition rows must hold: a field-to-field row compares the parent's field with the joined entity's
 * field, a value row compares a field with the literal (quoted text, {ts'...'} dates, numbers). The join is a left
 * join (rows without a partner are kept, the entity's fields are null) unless the join type contains "inner".</li>
 * <li>The context's filters are tested on the joined rows; a property "alias.path" reads the related entity of
 * that alias, any other property the main entity ("&lt;main entity number&gt;." may lead).</li>
 * <li>Each result row maps every field alias to its value: a reference as its primary key, converted to the
 * field's data type; a path through entries gives the list of the entry values.</li>
 * </ul>
 */
public class ReportQueryService {

    private final HRComplexObjContext context;

    private List<Map<String, DynamicObject>> joinedRows;

    private Set<String> relAliases;

    public ReportQueryService(HRComplexObjContext context) {
        this.context = context;
    }

    /** All result rows. */
    public List<Map<String, Object>> queryMap() {
        return queryMap(0, -1);
    }

    /** The result rows from start (0 based), at most limit of them; a limit below 1 means no limit. */
    public List<Map<String, Object>> queryMap(int start, int limit) {
        List<Map<String, DynamicObject>> rows = page(getJoinedRows(), start, limit);
        List<HRComplexObjFieldInfo> fieldInfoList = context.getComplexObjFieldInfoList() == null
                ? Collections.emptyList() : context.getComplexObjFieldInfoList();
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (Map<String, DynamicObject> row : rows) {
            Map<String, Object> dataMap = new LinkedHashMap<>(fieldInfoList.size() * 2);
            for (HRComplexObjFieldInfo fieldInfo : fieldInfoList) {
                dataMap.put(fieldInfo.getAlias(), toResultValue(rowValue(row, fieldInfo.getAlias()), fieldInfo));
            }
            result.add(dataMap);
        }
        return result;
    }

    /** The number of result rows in the page from start with at most limit rows (a limit below 1: all rows). */
    public long queryDataCount(int start, int limit) {
        return page(getJoinedRows(), start, limit).size();
    }

    private static <E> List<E> page(List<E> rows, int start, int limit) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 1 ? rows.size() : (int) Math.min((long) from + limit, rows.size());
        return rows.subList(from, to);
    }

    private List<Map<String, DynamicObject>> getJoinedRows() {
        if (joinedRows == null) {
            joinedRows = join();
        }
        return joinedRows;
    }

    private List<Map<String, DynamicObject>> join() {
        String mainEntityNumber = context.getEntityNumber();
        if (HRStringUtils.isEmpty(mainEntityNumber)) {
            throw new KDBizException("complex object query needs a main entity");
        }
        List<QFilter> filters = new ArrayList<>(4);
        if (context.getQfilterList() != null) {
            for (QFilter filter : context.getQfilterList()) {
                if (filter != null) {
                    filters.add(filter);
                }
            }
        }
        List<QFilter> mainFilters = new ArrayList<>(4);
        for (QFilter filter : filters) {
            if (isMainOnly(filter)) {
                mainFilters.add(filter);
            }
        }
        DynamicObject[] mainDyos = new HRBaseServiceHelper(mainEntityNumber).loadDynamicObjectArray(mainFilters.toArray(new QFilter[0]));
        List<Map<String, DynamicObject>> rows = new ArrayList<>(mainDyos == null ? 0 : mainDyos.length);
        if (mainDyos != null) {
            for (DynamicObject mainDyo : mainDyos) {
                Map<String, DynamicObject> row = new HashMap<>(8);
                row.put(mainEntityNumber, mainDyo);
                rows.add(row);
            }
        }
        for (HRComplexObjJoinRelation relation : relations()) {
            rows = joinRelation(rows, relation);
        }
        List<Map<String, DynamicObject>> result = new ArrayList<>(rows.size());
        for (Map<String, DynamicObject> row : rows) {
            boolean matches = true;
            for (QFilter filter : filters) {
                if (!QFilterEvaluator.matches(filter, path -> rowValue(row, path))) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                result.add(row);
            }
        }
        return result;
    }

    private List<HRComplexObjJoinRelation> relations() {
        return context.getJoinRelationList() == null ? Collections.emptyList() : context.getJoinRelationList();
    }

    private Set<String> relAliases() {
        if (relAliases == null) {
            Set<String> aliases = new HashSet<>(16);
            for (HRComplexObjJoinRelation relation : relations()) {
                aliases.add(relation.getRelEntityAlias());
            }
            relAliases = aliases;
        }
        return relAliases;
    }

    private boolean isMainOnly(QFilter filter) {
        if (filter.isJoinSQLFilter() || filter.getProperty() == null) {
            return false;
        }
        String first = filter.getProperty().split("\\.")[0];
        if (relAliases().contains(first) || first.equals(context.getEntityNumber())) {
            return false;
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            if (!isMainOnly(nest.getFilter())) {
                return false;
            }
        }
        return true;
    }

    private List<Map<String, DynamicObject>> joinRelation(List<Map<String, DynamicObject>> rows, HRComplexObjJoinRelation relation) {
        String relAlias = relation.getRelEntityAlias();
        List<HRComplexObjConditionRow> conditions = relation.getCondition() == null ? Collections.emptyList() : relation.getCondition();
        HRComplexObjConditionRow keyCondition = null;
        for (HRComplexObjConditionRow condition : conditions) {
            if (condition.isRightFieldItem() && "=".equals(condition.getCompareOp().trim())) {
                keyCondition = condition;
                break;
            }
        }
        List<DynamicObject> relDyos = loadRelRows(rows, relation, keyCondition);
        Map<String, List<DynamicObject>> relIndex = null;
        if (keyCondition != null) {
            relIndex = new HashMap<>(relDyos.size() * 2);
            String rightField = stripAlias(keyCondition.getRightItem(), relAlias);
            for (DynamicObject relDyo : relDyos) {
                for (Object value : values(valueAt(relDyo, rightField))) {
                    relIndex.computeIfAbsent(key(value), k -> new ArrayList<>(2)).add(relDyo);
                }
            }
        }
        boolean innerJoin = relation.getJoinType() != null && relation.getJoinType().toLowerCase().contains("inner");
        List<Map<String, DynamicObject>> joined = new ArrayList<>(rows.size());
        for (Map<String, DynamicObject> row : rows) {
            Collection<DynamicObject> candidates = relDyos;
            if (relIndex != null) {
                Set<DynamicObject> indexed = new LinkedHashSet<>();
                for (Object value : values(rowValue(row, keyCondition.getLeftItem()))) {
                    indexed.addAll(relIndex.getOrDefault(key(value), Collections.emptyList()));
                }
                candidates = indexed;
            }
            boolean found = false;
            for (DynamicObject relDyo : candidates) {
                Map<String, DynamicObject> newRow = new HashMap<>(row);
                newRow.put(relAlias, relDyo);
                if (matchesAll(newRow, row, relDyo, relation, conditions, keyCondition)) {
                    joined.add(newRow);
                    found = true;
                }
            }
            if (!found && !innerJoin) {
                Map<String, DynamicObject> newRow = new HashMap<>(row);
                newRow.put(relAlias, null);
                joined.add(newRow);
            }
        }
        return joined;
    }

    /** The related rows: those whose key field is among the parents' key values, or all rows without a key. */
    private List<DynamicObject> loadRelRows(List<Map<String, DynamicObject>> rows, HRComplexObjJoinRelation relation,
                                            HRComplexObjConditionRow keyCondition) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(relation.getRelEntityNumber());
        QFilter[] loadFilters = new QFilter[0];
        if (keyCondition != null) {
            Set<Object> keyValues = new LinkedHashSet<>();
            for (Map<String, DynamicObject> row : rows) {
                for (Object value : values(rowValue(row, keyCondition.getLeftItem()))) {
                    if (value instanceof DataEntityBase) {
                        value = ((DataEntityBase) value).getPkValue();
                    }
                    if (value != null) {
                        keyValues.add(value);
                    }
                }
            }
            if (keyValues.isEmpty()) {
                return Collections.emptyList();
            }
            String rightField = stripAlias(keyCondition.getRightItem(), relation.getRelEntityAlias());
            loadFilters = new QFilter[]{new QFilter(rightField, "in", new ArrayList<>(keyValues))};
        }
        DynamicObject[] relDyos = helper.loadDynamicObjectArray(loadFilters);
        List<DynamicObject> list = new ArrayList<>(relDyos == null ? 0 : relDyos.length);
        if (relDyos != null) {
            Collections.addAll(list, relDyos);
        }
        return list;
    }

    private boolean matchesAll(Map<String, DynamicObject> newRow, Map<String, DynamicObject> parentRow, DynamicObject relDyo,
                               HRComplexObjJoinRelation relation, List<HRComplexObjConditionRow> conditions,
                               HRComplexObjConditionRow keyCondition) {
        for (HRComplexObjConditionRow condition : conditions) {
            if (condition == keyCondition) {
                // Already matched through the key index.
                continue;
            }
            String op = condition.getCompareOp().trim();
            if (condition.isRightFieldItem()) {
                Object leftValue = rowValue(parentRow, condition.getLeftItem());
                List<Object> leftValues = values(leftValue);
                leftValues.remove(null);
                if (leftValues.isEmpty()) {
                    return false;
                }
                String rightField = stripAlias(condition.getRightItem(), relation.getRelEntityAlias());
                Object compareValue = leftValues.size() == 1 ? leftValues.get(0) : leftValues;
                if (leftValues.size() > 1 && "=".equals(op)) {
                    op = "in";
                }
                QFilter test = new QFilter(rightField, op, compareValue);
                if (!QFilterEvaluator.matches(test, path -> valueAt(relDyo, path))) {
                    return false;
                }
            } else {
                QFilter test = new QFilter(condition.getLeftItem(), op, literal(condition.getRightItem()));
                if (!QFilterEvaluator.matches(test, path -> rowValue(newRow, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    private String stripAlias(String field, String alias) {
        return field != null && field.startsWith(alias + ".") ? field.substring(alias.length() + 1) : field;
    }

    /** The value at a field path of a joined row: "alias.path" on that related entity, any other path on the main entity. */
    private Object rowValue(Map<String, DynamicObject> row, String path) {
        if (path == null) {
            return null;
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            String first = path.substring(0, dot);
            if (relAliases().contains(first) || first.equals(context.getEntityNumber())) {
                return valueAt(row.get(first), path.substring(dot + 1));
            }
        }
        return valueAt(row.get(context.getEntityNumber()), path);
    }

    private static Object valueAt(Object source, String path) {
        return valueAt(source, path.split("\\."), 0);
    }

    private static Object valueAt(Object current, String[] segments, int index) {
        if (current == null) {
            return null;
        }
        if (current instanceof Collection) {
            List<Object> values = new ArrayList<>();
            for (Object item : (Collection<?>) current) {
                Object value = valueAt(item, segments, index);
                if (value instanceof Collection) {
                    values.addAll((Collection<?>) value);
                } else {
                    values.add(value);
                }
            }
            return values;
        }
        if (index == segments.length) {
            return current;
        }
        if (!(current instanceof DynamicObject)) {
            return null;
        }
        DynamicObject dyo = (DynamicObject) current;
        if (dyo.containsProperty(segments[index])) {
            return valueAt(dyo.get(segments[index]), segments, index + 1);
        }
        if (dyo.containsProperty("fbasedataid")) {
            // A multi-select base data row: the path continues on the referenced object.
            return valueAt(dyo.get("fbasedataid"), segments, index);
        }
        return null;
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else {
            values.add(value);
        }
        return values;
    }

    /** A join key that is equal for equal values of different Java types (1L and "1", 1 and 1.0). */
    private static String key(Object value) {
        if (value instanceof DataEntityBase) {
            value = ((DataEntityBase) value).getPkValue();
        }
        if (value == null) {
            return "\u0000null";
        }
        if (value instanceof Number || value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value.toString();
    }

    /** A condition literal: 'text', {ts'yyyy-MM-dd HH:mm:ss'}, a number, or the text itself. */
    private static Object literal(String expr) {
        if (expr == null) {
            return null;
        }
        String text = expr.trim();
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.startsWith("{ts'") && text.endsWith("'}")) {
            try {
                return HRDateTimeUtils.parseDate(text.substring(4, text.length() - 2));
            } catch (ParseException e) {
                return text;
            }
        }
        if (text.matches("-?\\d+")) {
            return text.length() < 19 ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        if (text.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(text);
        }
        return text;
    }

    private static Object toResultValue(Object value, HRComplexObjFieldInfo fieldInfo) {
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>(((Collection<?>) value).size());
            for (Object item : (Collection<?>) value) {
                list.add(toResultValue(item, fieldInfo));
            }
            return list;
        }
        if (value instanceof DataEntityBase) {
            value = ((DataEntityBase) value).getPkValue();
        }
        if (value == null || fieldInfo.getDataType() == null) {
            return value;
        }
        try {
            return DataTypeConvertUtil.toConvert(fieldInfo.getDataType(), value);
        } catch (KDBizException e) {
            return value;
        }
    }
}
