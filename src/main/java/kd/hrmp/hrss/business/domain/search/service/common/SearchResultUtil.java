/*
 * Turns smart-search result rows into flat maps of string values that a list control can show.
 * dataSpread writes main-entity fields under their alias, lets an entry field add only its first
 * entry row under "alias.field", and then multiplies the rows built so far by each nested entity,
 * one copy per nested row. Each value goes through getHighLightVal, which uses compAndGenLightData
 * to compare highlight fragments with the value. The String overload strips the tags from a
 * fragment and accepts it only when the rest equals the value exactly. writeStrVal stores every
 * value as a string, with null stored as "".
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.common.model.smartsearch.search.SmartSearchData;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchRowData;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 列表数据下钻矩阵列表数据处理类
 */
public class SearchResultUtil {

    /**
     * 将矩阵控件的数据集 进行平铺处理，处理后的formmodel可以直接返回给列表控件
     *
     * @param rowDataList        结果集
     * @param highLightPreTag    高亮开始标签
     * @param highLightPostTag   高亮结束标签
     * @return 平铺后的数据行
     */
    public static List<Map<String, Object>> dataSpread(List<SmartSearchRowData> rowDataList, String highLightPreTag, String highLightPostTag) {
        // 数据平铺处理的最终返回结果
        List<Map<String, Object>> rstDataList = new ArrayList<>(16);
        for (SmartSearchRowData rowData : rowDataList) {
            Map<String, Object> rstDataMap = new HashMap<>(16);
            // 处理高亮数据 （外层key 为字段别名(有点到点就全路径)，内层list 为高亮文本col）
            Map<String, Object> highlightFields = rowData.getHighLightData();
            // 获取主实体的行数据
            Map<String, SmartSearchData> mainEntityData = rowData.getRowData();
            mainEntityData.forEach((fieldName, searchData) -> {
                if (searchData.isEntry()) {
                    String fieldPrex = fieldName + '.';
                    Object listObj = searchData.getValue();
                    if (listObj instanceof List) {
                        // A non-list value, an empty list or a first element that is not a map
                        // writes no key for this entry, so the column is absent from the map
                        // rather than set to "".
                        List entryList = (List)listObj;
                        // 分录的平铺处理取第一行
                        if (entryList.size() > 0 && entryList.get(0) instanceof Map) {
                            Map<String, Object> entryDataMap = (Map<String, Object>)entryList.get(0);
                            entryDataMap.forEach((entryField, dataVal) -> {
                                // Example: entry alias "edu" and entry field "school" give
                                // "edu.school", which is used both as the highlight lookup key and
                                // as the output key.
                                String entryFieldPath = fieldPrex + entryField;
                                Object highLight = highlightFields.get(entryFieldPath);
                                Object value = getHighLightVal(highLight, dataVal, highLightPreTag, highLightPostTag);
                                writeStrVal(rstDataMap,entryFieldPath,value);
                            });
                        }
                    }
                } else {
                    Object highLight = highlightFields.get(fieldName);
                    Object value = searchData.getValue();
                    value = getHighLightVal(highLight, value, highLightPreTag, highLightPostTag);
                    writeStrVal(rstDataMap,fieldName,value);
                }
            });
            // 获取所有巢实体的数据的平铺值
            Map<String, List<SmartSearchRowData>> nestEntityData = rowData.getNestEntityData();
            // Holds the expansion so far: it starts with the single main-entity map and, after
            // each nested entity, is replaced by the product of itself and that entity's rows.
            // Example: nested entity A with 2 rows and B with 3 rows turn one main map into 2 × 3
            // = 6 maps. A nested entity with an empty row list empties the expansion, so that
            // input row produces no output.
            List<Map<String, Object>> curExpDataList = new ArrayList<>(16);
            curExpDataList.add(rstDataMap);
            nestEntityData.forEach((entityAlias, searchRowList) -> {
                // 由于巢实体可以多个，循环之
                // 将数据映射到之前获取的正确展开形式上
                List<Map<String, Object>> curEntityDataList = new ArrayList<>(16);
                for (Map<String, Object> dataMap : curExpDataList) {
                    // 将之前展开数据变成多行数据，根据巢实体的数据量
                    // 一个实体下的数据会有多种分支情况，这里的循环就是进行分支展开
                    // 每一个分支去当前实体的一行数据
                    for (SmartSearchRowData  smartSearchRowData: searchRowList) {
                        // Each branch starts from a copy of the parent map, so fields written here
                        // never leak into sibling branches; a nested key equal to an earlier key
                        // overwrites it only in this copy.
                        Map<String, SmartSearchData> relEntityData = smartSearchRowData.getRowData();
                        // 单条有效数据
                        Map<String, Object> subRstDataMap = new HashMap<>(dataMap);
                        // 取当前分支下的实体数据，写入结果值
                        relEntityData.forEach((fieldAlias, searchData) -> {
                            if (searchData.isEntry()) {
                                // Nested keys carry the nested entity alias as a prefix, e.g.
                                // entity "job", entry "duty" and field "name" give
                                // "job.duty.name". The highlight lookup still uses the outer row's
                                // highlightFields.
                                fieldAlias = entityAlias + "." + fieldAlias;
                                String fieldPrex = fieldAlias + ".";
                                Object listObj = searchData.getValue();
                                if (listObj instanceof List) {
                                    List entryList = (List)listObj;
                                    // 分录的平铺处理取第一行
                                    if (entryList.size() > 0 && entryList.get(0) instanceof Map) {
                                        Map<String, Object> entryDataMap = (Map<String, Object>)entryList.get(0);
                                        entryDataMap.forEach((entryField, dataVal) -> {
                                            String entryFieldPath = fieldPrex + entryField;
                                            Object highLight = highlightFields.get(entryFieldPath);
                                            Object value = getHighLightVal(highLight, dataVal, highLightPreTag, highLightPostTag);
                                            writeStrVal(subRstDataMap,entryFieldPath,value);
                                        });
                                    }
                                }
                            } else {
                                fieldAlias = entityAlias + "." + fieldAlias;
                                Object value = searchData.getValue();
                                // Unlike main fields, a null nested value skips the highlight
                                // lookup; writeStrVal then stores "" for it.
                                if (value != null) {
                                    Object highField = highlightFields.get(fieldAlias);
                                    value = getHighLightVal(highField, value, highLightPreTag, highLightPostTag);
                                }
                                writeStrVal(subRstDataMap,fieldAlias,value);
                            }
                        });
                        curEntityDataList.add(subRstDataMap);
                    }
                }
                // Clearing and refilling keeps the same list object that the enclosing lambda
                // captured, because the lambda cannot reassign the local variable.
                curExpDataList.clear();
                curExpDataList.addAll(curEntityDataList);
            });
            rstDataList.addAll(curExpDataList);
        }
        return rstDataList;
    }

    /**
     * 写值，所有值都用""填充null值
     */
    private static void writeStrVal(Map<String, Object> rstDataMap,String fieldName ,Object value){
        // A list value is rendered with its toString, e.g. ["a","b"] becomes "[a, b]".
        String strVal = "";
        if (value != null) {
            strVal = String.valueOf(value);
        }
        rstDataMap.put(fieldName,strVal);
    }


    /**
     * Example: the value ["a","b"] with the fragments ["<em>a</em>"] gives ["<em>a</em>","b"],
     * while the value "c" with the same fragments is returned unchanged.
     */
    private static Object getHighLightVal(Object highLightObj, Object originalObj, String highLightPreTag, String highLightPostTag) {
        // 空值 || 没有高亮
        if (highLightObj == null) {
            return originalObj;
        } else {
            if (highLightObj instanceof Collection) {
                // The set removes duplicate highlight fragments, but it gives no iteration order,
                // so for a single value the first match found wins. A multi-value field takes every
                // fragment in turn, each highlighting the elements it matches.
                Set<String> lightValSet = new HashSet<>((Collection)highLightObj);
                for (String lightVal : lightValSet) {
                    Object lightData = compAndGenLightData(originalObj, highLightPreTag, highLightPostTag, lightVal);
                    // A collection result becomes the new base, so the next fragment is matched
                    // against the partly highlighted list. An element that is already wrapped no
                    // longer equals any stripped fragment, so it is not wrapped twice.
                    if (lightData instanceof Collection) {
                        originalObj = lightData;
                    } else if (lightData != null) {
                        return lightData;
                    }
                }
            } else {
                String lightVal = highLightObj.toString();
                Object lightData = compAndGenLightData(originalObj, highLightPreTag, highLightPostTag, lightVal);
                if (lightData != null) {
                    return lightData;
                }
            }
        }
        // 比较后没有匹配的高亮数据 返回原数据
        return originalObj;
    }

    /**
     * 比较并生成高亮数据
     */
    private static Object compAndGenLightData(Object originalObj, String highLightPreTag, String highLightPostTag, String lightVal) {
        // Only String and Collection values can be highlighted; any other value, including null
        // and numbers, returns null, so the caller keeps the original.
        if (originalObj instanceof String) {
            String matchedLightVal = getHighLightVal(originalObj.toString(), highLightPreTag, highLightPostTag, lightVal);
            if (matchedLightVal != null) {
                return matchedLightVal;
            }
        } else if (originalObj instanceof Collection) {
            List<String> originalList = (List)originalObj;
            List<String> nowLightVal = new ArrayList<>(10);
            for (String originalStr : originalList) {
                // Unmatched elements are copied unchanged, so the list keeps its length and order.
                String matchedLightVal = getHighLightVal(originalStr, highLightPreTag, highLightPostTag, lightVal);
                if (matchedLightVal != null) {
                    nowLightVal.add(matchedLightVal);
                } else {
                    nowLightVal.add(originalStr);
                }
            }
            // A collection value always produces a non-null list here, even if no element changed.
            return nowLightVal;
        }
        return null;
    }

    /**
     * 生成高亮数据
     */
    private static String getHighLightVal(String orignStr, String highLightPreTag, String highLightPostTag, String lightVal) {
        String rstVal;
        // Every occurrence of both tags is removed before the comparison. Example: with "<em>" and
        // "</em>", the fragment "<em>Li</em> Lei" becomes "Li Lei", matches the value "Li Lei" and
        // is returned tagged; against "Li Leis" the result is null.
        rstVal = lightVal.replace(highLightPreTag, "");
        rstVal = rstVal.replace(highLightPostTag, "");
        if (HRStringUtils.equals(rstVal, orignStr)) {
            return lightVal;
        }
        return null;
    }

}
