// Stand-in for the HR base layer's entity relation model (kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo):
// how one entity of a search object joins to its parent entity.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.List;

public class EntityRelationCommonBo {

    private String id;

    /** number of the parent (left) entity */
    private String entityNumber;

    /** alias of the parent (left) entity */
    private String entityAlias;

    /** number of the joined (right) entity */
    private String joinEntityNumber;

    /** alias of the joined (right) entity */
    private String joinEntityAlias;

    /** join type, e.g. "left" or "inner" */
    private String joinType;

    private List<JoinConditionBo> conditions;

    public EntityRelationCommonBo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getJoinEntityNumber() {
        return joinEntityNumber;
    }

    public void setJoinEntityNumber(String joinEntityNumber) {
        this.joinEntityNumber = joinEntityNumber;
    }

    public String getJoinEntityAlias() {
        return joinEntityAlias;
    }

    public void setJoinEntityAlias(String joinEntityAlias) {
        this.joinEntityAlias = joinEntityAlias;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public List<JoinConditionBo> getConditions() {
        return conditions;
    }

    public void setConditions(List<JoinConditionBo> conditions) {
        this.conditions = conditions;
    }
}
