// Stand-in for the HR base layer's join condition row (kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow):
// one "left op right" condition of a join; the right side is a field or a literal expression.
package kd.hr.hbp.common.model.complexobj;

public class HRComplexObjConditionRow {

    /** field path of the left side, e.g. "dept.id" or "org" */
    private String leftItem;

    /** compare operator, e.g. "=" */
    private String compareOp;

    /** field path of the right side, or a literal expression such as 'abc', 12, {ts'2024-01-01'} */
    private String rightItem;

    /** true when rightItem names a field */
    private boolean rightFieldItem;

    /** logic joining this row with the next one ("and"/"or") */
    private String logicOp;

    public HRComplexObjConditionRow() {
    }

    public HRComplexObjConditionRow(String leftItem, String compareOp, String rightItem, boolean rightFieldItem) {
        this.leftItem = leftItem;
        this.compareOp = compareOp;
        this.rightItem = rightItem;
        this.rightFieldItem = rightFieldItem;
    }

    public String getLeftItem() {
        return leftItem;
    }

    public void setLeftItem(String leftItem) {
        this.leftItem = leftItem;
    }

    public String getCompareOp() {
        return compareOp;
    }

    public void setCompareOp(String compareOp) {
        this.compareOp = compareOp;
    }

    public String getRightItem() {
        return rightItem;
    }

    public void setRightItem(String rightItem) {
        this.rightItem = rightItem;
    }

    public boolean isRightFieldItem() {
        return rightFieldItem;
    }

    public void setRightFieldItem(boolean rightFieldItem) {
        this.rightFieldItem = rightFieldItem;
    }

    public String getLogicOp() {
        return logicOp;
    }

    public void setLogicOp(String logicOp) {
        this.logicOp = logicOp;
    }

    @Override
    public String toString() {
        return leftItem + " " + compareOp + " " + rightItem + (rightFieldItem ? " (field)" : "");
    }
}
