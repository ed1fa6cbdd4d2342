/*
 * Builds the standard filters for base-data dropdown lists. It checks which of status, enable and
 * iscurrentversion the entity declares, and adds a filter only for those fields. An entity with
 * none of them gets an empty list, meaning no filtering.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataFilterUtil {

    /**
     * 基础资料下拉框数据过滤条件
     * <p>
     * <p>
     * 代表该数据是否为当前有效的数据 iscurrentversion
     * <p>
     * 代表本条记录的状态，本条数据被打上删除标记时，在切换版本时，被视为无效数据 datastatus
     * <p>
     * 状态 status（C可用）
     * <p>
     * 是否启用 enable
     *
     * @param baseDataNumber 基础资料entity编码
     */
    public static List<QFilter> getF7FilterList(String baseDataNumber) {
        // Fails if the entity number is unknown to the metadata cache; the field map decides which
        // filters apply.
        Map<String, IDataEntityProperty> allFields =
                EntityMetadataCache.getDataEntityType(baseDataNumber).getAllFields();
        List<QFilter> qFilterList = new ArrayList<>(10);
        boolean isStatus = allFields.containsKey("status");
        if (isStatus) {
            qFilterList.add(new QFilter("status", "=", "C"));
        }
        boolean isEnable = allFields.containsKey("enable");
        if (isEnable) {
            qFilterList.add(new QFilter("enable", "=", "1"));
        }
        boolean isCurrentVersion = allFields.containsKey("iscurrentversion");
        if (isCurrentVersion) {
            // The datastatus filter goes in together with iscurrentversion whenever that field
            // exists, so versioned data is limited to current, valid records. These two compare
            // against the char '1', while enable compares against the string "1".
            qFilterList.add(new QFilter("iscurrentversion", "=", '1'));
            qFilterList.add(new QFilter("datastatus", "=", '1'));
        }
        return qFilterList;

    }

}
