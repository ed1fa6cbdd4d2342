// Stand-in for the HR base layer's boost group (kd.hr.hbp.common.model.smartsearch.SmartSearchBoostGroup):
// the entities/fields that share one search weight.
package kd.hr.hbp.common.model.smartsearch;

import java.util.List;

public class SmartSearchBoostGroup {

    private float boostValue;

    /** null until entities are set */
    private List<SmartSearchEntity> entityList;

    public SmartSearchBoostGroup() {
    }

    public SmartSearchBoostGroup(float boostValue) {
        this.boostValue = boostValue;
    }

    public float getBoostValue() {
        return boostValue;
    }

    public void setBoostValue(float boostValue) {
        this.boostValue = boostValue;
    }

    public List<SmartSearchEntity> getEntityList() {
        return entityList;
    }

    public void setEntityList(List<SmartSearchEntity> entityList) {
        this.entityList = entityList;
    }

    @Override
    public String toString() {
        return "SmartSearchBoostGroup{boostValue=" + boostValue + ", entityList=" + entityList + '}';
    }
}
