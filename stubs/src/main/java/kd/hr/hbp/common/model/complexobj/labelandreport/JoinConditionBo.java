// Stand-in for the HR base layer's join condition model (kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo):
// one condition of a relation between two entities of a search object, as stored in hrss_schobjentityrel.joinconditions.
package kd.hr.hbp.common.model.complexobj.labelandreport;

public class JoinConditionBo {

    private String id;

    /** field of the parent entity, e.g. "org" */
    private String leftProp;

    /** compare operator, e.g. "=" */
    private String compareType;

    /** "field" when the right side is a field of the joined entity, otherwise the type of a literal value */
    private String rightPropType;

    /** field of the joined entity (rightPropType "field") */
    private String rightProp;

    /** literal value (any other rightPropType) */
    private String rightPropVal;

    /** logic joining this condition with the next one ("and"/"or") */
    private String logicType;

    public JoinConditionBo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLeftProp() {
        return leftProp;
    }

    public void setLeftProp(String leftProp) {
        this.leftProp = leftProp;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getRightPropType() {
        return rightPropType;
    }

    public void setRightPropType(String rightPropType) {
        this.rightPropType = rightPropType;
    }

    public String getRightProp() {
        return rightProp;
    }

    public void setRightProp(String rightProp) {
        this.rightProp = rightProp;
    }

    public String getRightPropVal() {
        return rightPropVal;
    }

    public void setRightPropVal(String rightPropVal) {
        this.rightPropVal = rightPropVal;
    }

    public String getLogicType() {
        return logicType;
    }

    public void setLogicType(String logicType) {
        this.logicType = logicType;
    }
}
