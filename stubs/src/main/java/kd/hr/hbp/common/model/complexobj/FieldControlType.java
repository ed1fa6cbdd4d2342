// Stand-in for the HR base layer's field control types (kd.hr.hbp.common.model.complexobj.FieldControlType):
// the form control of a query field; the value is what hrss_schobjqueryfield.controltype stores.
package kd.hr.hbp.common.model.complexobj;

public enum FieldControlType {
    TEXT("text"),
    MUL_LANG_TEXT("mullangtext"),
    COMBO("combo"),
    MUL_COMBO("mulcombo"),
    AMOUNT("amount");

    private final String value;

    FieldControlType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
