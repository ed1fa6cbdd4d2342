/*
 * Lists every row of the hrss_comoperator entity as a map with name and value keys, one map per
 * operator.
 */
package kd.hrmp.hrss.business.domain.search.service.ai;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperatorService {

    private static final HRBaseServiceHelper operatorHelper = new HRBaseServiceHelper("hrss_comoperator");

    /**
     * 获取所有运算符列表
     * @return
     */
    public static List<Map<String,String>> getOperatorList(){
        List<Map<String,String>> list = Lists.newArrayListWithCapacity(10);
        // A null filter loads every operator row; no sort order is requested.
        DynamicObject[] operatorDyos = operatorHelper.loadDynamicObjectArray(null);
        for (DynamicObject operatorDyo : operatorDyos) {
            String name = operatorDyo.getString("name");
            String value = operatorDyo.getString("value");
            // Each map holds exactly two keys, name and value, taken from the row's fields of the
            // same names.
            Map<String,String> operatorMap = Maps.newHashMapWithExpectedSize(2);
            operatorMap.put("name",name);
            operatorMap.put("value",value);
            list.add(operatorMap);
        }
        return list;
    }

}
