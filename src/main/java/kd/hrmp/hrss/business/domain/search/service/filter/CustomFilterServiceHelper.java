/*
 * Loads one hrss_customfilter record by primary key through a single HRBaseServiceHelper held in a
 * static field, shared by every caller.
 */
package kd.hrmp.hrss.business.domain.search.service.filter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 
 * @Description: 自定义过滤构建规则
 */
public class CustomFilterServiceHelper {

    private static final HRBaseServiceHelper CUSTOM_FILTER_HELPER = new HRBaseServiceHelper("hrss_customfilter");

    public static DynamicObject getCustomFilterDy(Long id){
        return CUSTOM_FILTER_HELPER.loadSingle(id);
    }
}
