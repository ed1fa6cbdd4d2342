// Stand-in for the HR base layer's stored-condition converter (kd.hr.hbp.business.service.labelandreport.HRFilterUtil):
// turns the filter text kept on a search object or a custom filter rule into a QFilter.
//
// Condition format (both methods): a QFilter expression as read by QFilter.of, e.g.
//   gender = '1' AND (age >= 30 OR dept.name like '%HR%')
// condition2QFilter4HRReport: the properties are query-field aliases of the search object; values of fields listed
//   in the query-field JSON (array of objects with "fieldAlias" and "valueType") are converted to the field's value
//   type (DataTypeEnum key: string, integer, long, bigdecimal, boolean, datetime).
// condition2QFilter4IntelSearch: the placeholder ${field} stands for the filtered field, e.g.
//   ${field} >= 18 AND ${field} < 30   with field "age"   gives   age >= 18 AND age < 30
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.DataTypeConvertUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRFilterUtil {

    /** Placeholder for the filtered field in a custom filter rule. */
    public static final String FIELD_PLACEHOLDER = "${field}";

    private HRFilterUtil() {
    }

    /**
     * The data filter of a search object as a QFilter, or null for a blank condition.
     *
     * @param condition       QFilter expression over the query-field aliases
     * @param queryFieldsJson JSON array of the search object's query fields (fieldAlias, valueType)
     */
    public static QFilter condition2QFilter4HRReport(String condition, String queryFieldsJson) {
        if (condition == null || condition.trim().isEmpty()) {
            return null;
        }
        QFilter filter = parse(condition);
        Map<String, DataTypeEnum> fieldTypeMap = readFieldTypes(queryFieldsJson);
        if (!fieldTypeMap.isEmpty()) {
            convertValues(filter, fieldTypeMap);
        }
        return filter;
    }

    /**
     * A custom filter rule as a QFilter on the given field, or null for a blank rule.
     *
     * @param rule    QFilter expression, ${field} standing for the field
     * @param propKey the field alias the rule filters
     */
    public static QFilter condition2QFilter4IntelSearch(String rule, String propKey) {
        if (rule == null || rule.trim().isEmpty()) {
            return null;
        }
        String expression = rule;
        if (rule.contains(FIELD_PLACEHOLDER)) {
            if (HRStringUtils.isEmpty(propKey)) {
                throw new KDBizException("custom filter rule needs a field: " + rule);
            }
            expression = rule.replace(FIELD_PLACEHOLDER, propKey);
        }
        return parse(expression);
    }

    private static QFilter parse(String expression) {
        try {
            return QFilter.of(expression);
        } catch (RuntimeException e) {
            throw new KDBizException("filter condition can not be read: " + expression + " (" + e.getMessage() + ")");
        }
    }

    private static Map<String, DataTypeEnum> readFieldTypes(String queryFieldsJson) {
        Map<String, DataTypeEnum> fieldTypeMap = new HashMap<>(16);
        if (HRStringUtils.isEmpty(queryFieldsJson)) {
            return fieldTypeMap;
        }
        JSONArray fields = JSON.parseArray(queryFieldsJson);
        for (Object item : fields) {
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject field = (JSONObject) item;
            String fieldAlias = field.getString("fieldAlias");
            String valueType = field.getString("valueType");
            for (DataTypeEnum dataType : DataTypeEnum.values()) {
                if (fieldAlias != null && dataType.getDataTypeKey().equalsIgnoreCase(valueType)) {
                    fieldTypeMap.put(fieldAlias, dataType);
                }
            }
        }
        return fieldTypeMap;
    }

    private static void convertValues(QFilter filter, Map<String, DataTypeEnum> fieldTypeMap) {
        DataTypeEnum dataType = fieldTypeMap.get(filter.getProperty());
        Object value = filter.getValue();
        String cp = filter.getCP() == null ? "" : filter.getCP().toLowerCase();
        boolean textMatch = cp.contains("like") || cp.contains("match");
        if (dataType != null && value != null && !filter.isExpressValue() && !(value instanceof QEmptyValue) && !textMatch) {
            if (value instanceof Collection) {
                List<Object> converted = new ArrayList<>(((Collection<?>) value).size());
                for (Object item : (Collection<?>) value) {
                    converted.add(DataTypeConvertUtil.toConvert(dataType, item));
                }
                filter.__setValue(converted);
            } else if (value instanceof Object[]) {
                List<Object> converted = new ArrayList<>(((Object[]) value).length);
                for (Object item : (Object[]) value) {
                    converted.add(DataTypeConvertUtil.toConvert(dataType, item));
                }
                filter.__setValue(converted);
            } else {
                filter.__setValue(DataTypeConvertUtil.toConvert(dataType, value));
            }
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            convertValues(nest.getFilter(), fieldTypeMap);
        }
    }
}
