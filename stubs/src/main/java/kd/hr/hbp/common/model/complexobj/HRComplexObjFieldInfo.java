// Stand-in for the HR base layer's complex-object field (kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo):
// one field a complex-object query selects.
package kd.hr.hbp.common.model.complexobj;

public class HRComplexObjFieldInfo {

    /** the field by entity number, e.g. "id" or "hbss_org.id" */
    private String field;

    /** kind of field: "1" is a plain entity field */
    private String fieldType;

    /** the field path the query returns it under, e.g. "id" or "org.id" (related alias first) */
    private String alias;

    private DataTypeEnum dataType;

    /** extra definition for non-plain fields; null for plain fields */
    private Object fieldExtInfo;

    public HRComplexObjFieldInfo() {
    }

    public HRComplexObjFieldInfo(String field, String fieldType, String alias, DataTypeEnum dataType, Object fieldExtInfo) {
        this.field = field;
        this.fieldType = fieldType;
        this.alias = alias;
        this.dataType = dataType;
        this.fieldExtInfo = fieldExtInfo;
    }

    public String getField() {
        return field;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        return "HRComplexObjFieldInfo{field=" + field + ", fieldType=" + fieldType + ", alias=" + alias
                + ", dataType=" + dataType + '}';
    }
}
