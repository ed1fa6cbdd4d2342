/*
 * Carries one label load batch: the entity number, the nested label path, the primary keys
 * collected for loading, and a map from key to the Elasticsearch property values built for it.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.EsPropertyValue;

public class LabelLoadBo {

    /**
     * 主数据实体
     */
    private String entityNumber;

    /**
     * 实体主健数据
     */
    private List<Object> pkList;

    /**
     * 标签嵌套字段编码
     */
    private String nestPath;

    /**
     * Filled only through the setter, and holds property values grouped under an Object key.
     */
    private Map<Object, List<EsPropertyValue>> esDataMap;

    public Map<Object, List<EsPropertyValue>> getEsDataMap() {
        return esDataMap;
    }

    public void setEsDataMap(Map<Object, List<EsPropertyValue>> esDataMap) {
        this.esDataMap = esDataMap;
    }

    /**
     * pkList stays null until one of the add methods or setPkList is called.
     */
    public LabelLoadBo(String entityNumber, String nestPath) {
        this.entityNumber = entityNumber;
        this.nestPath = nestPath;
    }

    /**
     * Creates the list before the null check, so even addAllPkVal(null) leaves getPkList non-null
     * and empty. Duplicate keys are kept.
     */
    public void addAllPkVal(Collection<Object> allPk) {

        if (pkList == null) {
            pkList = new ArrayList<>(10);
        }

        if (allPk == null) {
            return;
        }

        pkList.addAll(allPk);
    }

    /**
     * Also creates the list first. A null key is dropped, while a repeated key is appended again.
     */
    public void addPkVal(Object pk) {

        if (pkList == null) {
            pkList = new ArrayList<>(10);
        }

        if (pk == null) {
            return;
        }

        pkList.add(pk);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Can return null if nothing was added or set. Otherwise it returns the internal list itself,
     * so changes made by callers change this object.
     */
    public List<Object> getPkList() {
        return pkList;
    }

    public void setPkList(List<Object> pkList) {
        this.pkList = pkList;
    }

    public String getNestPath() {
        return nestPath;
    }

    public void setNestPath(String nestPath) {
        this.nestPath = nestPath;
    }
}
