// Stand-in for the HR base layer's join relation (kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation):
// one related entity of a complex object, joined to its parent entity by condition rows.
package kd.hr.hbp.common.model.complexobj;

import java.util.List;

public class HRComplexObjJoinRelation {

    /** alias of the parent entity the relation joins to (the main entity number for the main entity) */
    private String entityAlias;

    /** entity number of the related entity */
    private String relEntityNumber;

    /** alias of the related entity, the prefix of its field paths */
    private String relEntityAlias;

    /** long number of the related entity in the join tree, e.g. "0!1" */
    private String relEntityLongNumber;

    /** join type, e.g. "left" or "inner" */
    private String joinType;

    private List<HRComplexObjConditionRow> condition;

    public HRComplexObjJoinRelation() {
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getRelEntityNumber() {
        return relEntityNumber;
    }

    public void setRelEntityNumber(String relEntityNumber) {
        this.relEntityNumber = relEntityNumber;
    }

    public String getRelEntityAlias() {
        return relEntityAlias;
    }

    public void setRelEntityAlias(String relEntityAlias) {
        this.relEntityAlias = relEntityAlias;
    }

    public String getRelEntityLongNumber() {
        return relEntityLongNumber;
    }

    public void setRelEntityLongNumber(String relEntityLongNumber) {
        this.relEntityLongNumber = relEntityLongNumber;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public List<HRComplexObjConditionRow> getCondition() {
        return condition;
    }

    public void setCondition(List<HRComplexObjConditionRow> condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        return "HRComplexObjJoinRelation{entityAlias=" + entityAlias + ", relEntityNumber=" + relEntityNumber
                + ", relEntityAlias=" + relEntityAlias + ", relEntityLongNumber=" + relEntityLongNumber
                + ", joinType=" + joinType + ", condition=" + condition + '}';
    }
}
