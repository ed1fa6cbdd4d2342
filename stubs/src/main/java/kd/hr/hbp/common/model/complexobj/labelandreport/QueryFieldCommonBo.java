// Stand-in for the HR base layer's query field model (kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo):
// one field a search object selects.
package kd.hr.hbp.common.model.complexobj.labelandreport;

public class QueryFieldCommonBo {

    private String id;

    /** number of the entity the field belongs to */
    private String entityNumber;

    /** the field's path in the object: a related entity's fields start with its alias, e.g. "dept.name" */
    private String fieldAlias;

    /** the field's path from its entity number, e.g. "hbss_dept.name" */
    private String fieldPath;

    /** short number of the field, e.g. "name" or "org.name" */
    private String fieldNumber;

    /** complex type of the field (base data fields are told by it) */
    private String complexType;

    /** value type: a DataTypeEnum key ("string", "long", ...) */
    private String valueType;

    /** control type: a FieldControlType value */
    private String controlType;

    /** referenced base data entity number (base data fields only) */
    private String baseDataNum;

    /** primary key type of the referenced base data (base data fields only) */
    private String baseDataIdType;

    public QueryFieldCommonBo() {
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

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public void setBaseDataIdType(String baseDataIdType) {
        this.baseDataIdType = baseDataIdType;
    }
}
