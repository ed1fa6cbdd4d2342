// Stand-in for the HR base layer's custom filter item (kd.hr.hbp.common.model.smartsearch.scene.SearchCustomFilterBo):
// one item of a custom filter (hrss_customfilter.entryentity).
package kd.hr.hbp.common.model.smartsearch.scene;

import kd.hr.hbp.common.enums.smartsearch.CustomFilterTypeEnum;

public class SearchCustomFilterBo {

    /** item number (filternumber) */
    private String key;

    /** item name (filtername) */
    private String name;

    /** condition text or class name, depending on the type */
    private String filterRule;

    private CustomFilterTypeEnum customFilterType;

    public SearchCustomFilterBo() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilterRule() {
        return filterRule;
    }

    public void setFilterRule(String filterRule) {
        this.filterRule = filterRule;
    }

    public CustomFilterTypeEnum getCustomFilterType() {
        return customFilterType;
    }

    public void setCustomFilterType(CustomFilterTypeEnum customFilterType) {
        this.customFilterType = customFilterType;
    }
}
