// Stand-in for the label service of the other HR module (hrcs, IHRCSLabelService): answers label objects, labels and
// the label values of business records from the entities hrcs_labelobject, hrcs_lbljoinentity, hrcs_label,
// hrcs_labelvalue and hrcs_labelresult.
//
// Data model: a label object (hrcs_labelobject) labels the entities listed in hrcs_lbljoinentity (entitynumber);
// a label (hrcs_label) belongs to one label object and has a type ("10" model label with values in hrcs_labelvalue,
// "20" business-value label); hrcs_labelresult holds one row per business record (bizid, as text) and label value
// (labelvalue for type "10", bizvalue for type "20"), with its modifytime.
// Answers are maps {success, msg, resultList[, objSortValues]}; a label result row is
// {id: business id text, labelObjectId, labels: [{labelId, type, labelValueId, labelValueName, labelBizValue}]},
// paged over business records ordered by id; the sort values of a page are {last business id}.
package kd.hr.hrcs.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRCSLabelService {

    private static final String ENABLE = "1";

    /**
     * The label objects that label the entity, each with its enabled labels.
     */
    public Map<String, Object> queryLabelObjectsByEntityNumber(String entityNumber) {
        DynamicObject[] joinEntities = new HRBaseServiceHelper("hrcs_lbljoinentity").query("labelobject",
                new QFilter[]{new QFilter("entitynumber", "=", entityNumber)});
        Set<Object> labelObjectIds = new LinkedHashSet<>(16);
        for (DynamicObject joinEntity : joinEntities) {
            DynamicObject labelObject = joinEntity.getDynamicObject("labelobject");
            if (labelObject != null && ENABLE.equals(labelObject.getString("enable"))) {
                labelObjectIds.add(labelObject.getPkValue());
            }
        }
        ArrayList<Map<String, Object>> resultList = new ArrayList<>(labelObjectIds.size());
        if (!labelObjectIds.isEmpty()) {
            DynamicObject[] labelObjects = new HRBaseServiceHelper("hrcs_labelobject").query("id,number,name",
                    new QFilter[]{new QFilter("id", "in", labelObjectIds)}, "id");
            for (DynamicObject labelObject : labelObjects) {
                DynamicObject[] labels = new HRBaseServiceHelper("hrcs_label").query("id,number,name,labeltype",
                        new QFilter[]{new QFilter("labelobject", "=", labelObject.getPkValue()), new QFilter("enable", "=", ENABLE)}, "id");
                ArrayList<Map<String, Object>> labelList = new ArrayList<>(labels.length);
                for (DynamicObject label : labels) {
                    labelList.add(labelInfo(label));
                }
                Map<String, Object> labelObjectInfo = new HashMap<>(8);
                labelObjectInfo.put("labelObjectId", labelObject.getPkValue());
                labelObjectInfo.put("labelObjectNumber", labelObject.getString("number"));
                labelObjectInfo.put("labelObjectName", localeMap(labelObject.getLocaleString("name")));
                labelObjectInfo.put("labels", labelList);
                resultList.add(labelObjectInfo);
            }
        }
        return success(resultList);
    }

    /**
     * Number of business records carrying a value of the label (filters: pkIds, lastUpdateTime).
     */
    public int getLabelResultCount(Long labelObjectId, Long labelId, Map<String, Object> filters) {
        return groupByBizId(labelObjectId, labelId, filters).size();
    }

    /**
     * A page of business records with their values of the label, from startRow.
     */
    public Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int startRow, int pageSize) {
        return getLabelResult(labelObjectId, labelId, filters, startRow, pageSize, null);
    }

    /**
     * A page of business records after the sort values of the previous page (null: from the first record).
     */
    public Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int startRow, int pageSize,
                                              Object[] objSortValues) {
        TreeMap<String, List<DynamicObject>> bizIdRows = groupByBizId(labelObjectId, labelId, filters);
        if (objSortValues != null && objSortValues.length > 0 && objSortValues[0] != null) {
            bizIdRows = new TreeMap<>(bizIdRows.tailMap(String.valueOf(objSortValues[0]), false));
        }
        List<String> page = bizIdRows.keySet().stream().skip(Math.max(startRow, 0)).limit(Math.max(pageSize, 0))
                .collect(Collectors.toList());
        ArrayList<Map<String, Object>> resultList = new ArrayList<>(page.size());
        for (String bizId : page) {
            ArrayList<Map<String, Object>> labels = new ArrayList<>(4);
            for (DynamicObject row : bizIdRows.get(bizId)) {
                labels.add(labelValueOfRow(row));
            }
            Map<String, Object> result = new HashMap<>(4);
            result.put("id", bizId);
            result.put("labelObjectId", labelObjectId);
            result.put("labels", labels);
            resultList.add(result);
        }
        Map<String, Object> answer = success(resultList);
        if (!page.isEmpty()) {
            answer.put("objSortValues", new Object[]{page.get(page.size() - 1)});
        }
        return answer;
    }

    /**
     * Labels by enable and status (filter: labelIds), each with its values from startRow, at most pageSize of them.
     */
    public Map<String, Object> getLabels(String enable, String status, Map<String, Object> filters, int startRow, int pageSize) {
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("enable", "=", enable));
        qFilters.add(new QFilter("status", "=", status));
        Object labelIds = filters == null ? null : filters.get("labelIds");
        if (labelIds != null) {
            qFilters.add(new QFilter("id", "in", labelIds));
        }
        DynamicObject[] labels = new HRBaseServiceHelper("hrcs_label").query("id,number,name,labeltype",
                qFilters.toArray(new QFilter[0]), "id");
        HRBaseServiceHelper valueHelper = new HRBaseServiceHelper("hrcs_labelvalue");
        ArrayList<Map<String, Object>> resultList = new ArrayList<>(labels.length);
        for (DynamicObject label : labels) {
            DynamicObject[] values = valueHelper.query("id,name,seq", new QFilter[]{new QFilter("label", "=", label.getPkValue())}, "seq,id");
            ArrayList<Map<String, Object>> labelValues = new ArrayList<>(values.length);
            for (int i = Math.max(startRow, 0); i < values.length && labelValues.size() < pageSize; i++) {
                Map<String, Object> labelValue = new HashMap<>(4);
                labelValue.put("labelValueId", values[i].getPkValue());
                labelValue.put("labelValueName", localeMap(values[i].getLocaleString("name")));
                labelValues.add(labelValue);
            }
            Map<String, Object> labelInfo = labelInfo(label);
            labelInfo.put("labelValues", labelValues);
            resultList.add(labelInfo);
        }
        return success(resultList);
    }

    private static TreeMap<String, List<DynamicObject>> groupByBizId(Long labelObjectId, Long labelId, Map<String, Object> filters) {
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("labelobject", "=", labelObjectId));
        qFilters.add(new QFilter("label", "=", labelId));
        Object pkIds = filters == null ? null : filters.get("pkIds");
        if (pkIds instanceof Collection) {
            List<String> bizIds = ((Collection<?>) pkIds).stream().map(String::valueOf).collect(Collectors.toList());
            qFilters.add(new QFilter("bizid", "in", bizIds));
        }
        Object lastUpdateTime = filters == null ? null : filters.get("lastUpdateTime");
        if (lastUpdateTime instanceof Date) {
            qFilters.add(new QFilter("modifytime", ">=", lastUpdateTime));
        }
        DynamicObject[] rows = new HRBaseServiceHelper("hrcs_labelresult").query("bizid,labelvalue,bizvalue",
                qFilters.toArray(new QFilter[0]), "id");
        TreeMap<String, List<DynamicObject>> bizIdRows = new TreeMap<>();
        for (DynamicObject row : rows) {
            bizIdRows.computeIfAbsent(row.getString("bizid"), bizId -> new ArrayList<>(4)).add(row);
        }
        return bizIdRows;
    }

    private static Map<String, Object> labelValueOfRow(DynamicObject row) {
        DynamicObject label = row.getDynamicObject("label");
        DynamicObject labelValue = row.getDynamicObject("labelvalue");
        Map<String, Object> value = new HashMap<>(8);
        value.put("labelId", label.getPkValue());
        value.put("type", label.getString("labeltype"));
        value.put("labelValueId", labelValue == null ? null : labelValue.getPkValue());
        value.put("labelValueName", labelValue == null ? null : labelValue.getLocaleString("name").toString());
        value.put("labelBizValue", row.getString("bizvalue"));
        return value;
    }

    private static Map<String, Object> labelInfo(DynamicObject label) {
        Map<String, Object> labelInfo = new HashMap<>(8);
        labelInfo.put("labelId", label.getPkValue());
        labelInfo.put("labelNumber", label.getString("number"));
        labelInfo.put("labelName", localeMap(label.getLocaleString("name")));
        labelInfo.put("labelType", label.getString("labeltype"));
        return labelInfo;
    }

    /**
     * A multi-language text as {lang: text}, with "GLang" for the text of the current language.
     */
    private static Map<String, String> localeMap(ILocaleString text) {
        Map<String, String> names = new HashMap<>(4);
        if (text == null || text.toString().isEmpty()) {
            return names;
        }
        if (text instanceof Map) {
            ((Map<?, ?>) text).forEach((lang, name) -> names.put(String.valueOf(lang), String.valueOf(name)));
        }
        names.put("GLang", text.toString());
        return names;
    }

    private static Map<String, Object> success(ArrayList<Map<String, Object>> resultList) {
        Map<String, Object> answer = new HashMap<>(4);
        answer.put("success", Boolean.TRUE);
        answer.put("msg", null);
        answer.put("resultList", resultList);
        return answer;
    }
}
