// Stand-in for the HR base layer's complex-object data types (kd.hr.hbp.common.model.complexobj.DataTypeEnum):
// the value type of a queried field; the key equals the value type stored in hrss_schobjqueryfield.valuetype.
package kd.hr.hbp.common.model.complexobj;

public enum DataTypeEnum {
    STRING("string"),
    INTEGER("integer"),
    LONG("long"),
    BIGDECIMAL("bigdecimal"),
    BOOLEAN("boolean"),
    DATETIME("datetime");

    private final String dataTypeKey;

    DataTypeEnum(String dataTypeKey) {
        this.dataTypeKey = dataTypeKey;
    }

    public String getDataTypeKey() {
        return dataTypeKey;
    }
}
