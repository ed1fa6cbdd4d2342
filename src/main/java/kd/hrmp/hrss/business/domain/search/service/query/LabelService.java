/*
 * Provides static wrappers over the remote IHRCSLabelService of the hrcs app, called through
 * HRMServiceHelper. They count and page the results of a label for a label object. They also read
 * label values as a map from value ID to a name localized to the current language. Every remote
 * result is cast without a type check, so the response shape must match these casts.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class LabelService {

    private static final Log LOGGER = LogFactory.getLog(LabelService.class);

    public static int getLabelResultCount(Long labelObjectId, Long labelId, Map<String, Object> filters) {
        // The remote result is unboxed to int, so it must be an Integer; a null result would throw
        // on unboxing.
        return (int) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSLabelService",
                "getLabelResultCount", new Object[]{labelObjectId, labelId, filters});
    }

    /**
     * 根据标签ID查询标签结果
     *
     * @param labelId        标签ID
     * @param filters        过滤条件
     * @param startRow       起始行
     * @param pageSize      每页记录数
     * @return 标签结果
     */
    public static Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int startRow, int pageSize) {
        return (Map<String, Object>) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSLabelService",
                "getLabelResult", new Object[]{labelObjectId, labelId, filters, startRow, pageSize});
    }

    public static Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int pageSize, Object[] objSortValues) {
        // The start row is fixed at 0 here, and objSortValues is passed as a sixth argument
        // instead.
        return (Map<String, Object>) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSLabelService",
                "getLabelResult", new Object[]{labelObjectId, labelId, filters, 0, pageSize, objSortValues});
    }

    /**
     * @param labelIdList 标签ID列表
     * @param topN        返回该标签对应的 Top N个特征值
     * @return 特征值 {标签值ID, 标签值名}
     */
    public static Map<Object, Object> queryModelLabelValues(List<Long> labelIdList, int topN) {
        //根据标签 ID 查询标签值信息。
        Map<String, Object> filter = new HashMap<>(1);
        filter.put("labelIds", labelIdList);
        LOGGER.info("queryModelLabelValues labelIds:{}", labelIdList);
        // Uses invokeHRMPService rather than invokeBizService; "1" and "C" are passed through as
        // given, and topN is the last argument.
        Map<String, Object> labelRespMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSLabelService"
                , "getLabels", new Object[]{"1", "C", filter, 0, topN});
        // A null or empty response, or a missing or empty resultList, gives an immutable empty
        // map.
        if (labelRespMap == null || labelRespMap.isEmpty()) {
            return Collections.emptyMap();
        }
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) labelRespMap.get("resultList");
        if (resultList == null || resultList.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Object, Object> labelValueMap = new HashMap<>(1);
        for (Map<String, Object> labelInfo : resultList) {
            // The try covers one label at a time: a malformed entry, such as missing labelValues
            // or a wrongly typed ID, only logs a warning. Values of that label already stored stay
            // in the map.
            try {

                List<Map<String, Object>> labelValueList = (List<Map<String, Object>>) labelInfo.get("labelValues");
                for (Map<String, Object> labelValueInfo : labelValueList) {
                    Long labelValueId = (Long) labelValueInfo.get("labelValueId");
                    Map<String, String> labelValueName = (Map<String, String>) labelValueInfo.get("labelValueName");
                    // A value ID seen twice keeps the name from the last occurrence.
                    labelValueMap.put(labelValueId, getLocalString(labelValueName));
                }
            } catch (Exception exception) {
                LOGGER.warn("queryModelLabelValues exception, labelInfo:{}", labelInfo);
            }
        }
        return labelValueMap;
    }

    /**
     * Single-ID form of the list query above.
     */
    public static Map<Object, Object> queryModelLabelValues(Long labelId, int topN) {
        List<Long> labelIdList = new ArrayList<>(1);
        labelIdList.add(labelId);
        return queryModelLabelValues(labelIdList, topN);
    }

    private static String getLocalString(Map<String, String> localVal) {

        // Lookup order is the current language, then "GLang", then zh_CN; for example a missing
        // en_US name falls back to "GLang". If none exists the result is null.
        String val = localVal.get(Lang.get().toString());
        if (val == null) {
            val = localVal.get("GLang");
            if (val == null) {
                val = localVal.get(Lang.zh_CN.toString());
            }
        }
        return val;
    }

}
