// Stand-in for the HR base layer's field descriptor (kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo):
// where one complex-object field lives physically (entity, table, column, key) and what kind of field it is.
package kd.hr.hbp.business.service.complexobj.model;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

/**
 * A mutable field descriptor with only a no-argument constructor and no logic: each text and enum
 * property starts null and each flag starts false until its setter is called, and getters return
 * exactly what was last set.
 */
public class EntityFieldInfo {

    private String alias;
    private String convertField;
    private DataTypeEnum dataType;
    private String dbField;
    private boolean entryField;
    private String fieldEntityAlias;
    private String fieldEntityNumber;
    private boolean multiLangField;
    private String multiLanguageTb;
    private String originField;
    private String pkDbField;
    private String pkField;
    private String pkType;
    private boolean privacyField;
    private boolean splitField;
    private boolean subEntryField;
    private String subEntryParentTb;
    private String subEntryParentTbPk;
    private String table;

    public EntityFieldInfo() {
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setConvertField(String convertField) {
        this.convertField = convertField;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getDbField() {
        return dbField;
    }

    public void setDbField(String dbField) {
        this.dbField = dbField;
    }

    public void setEntryField(boolean entryField) {
        this.entryField = entryField;
    }

    public String getFieldEntityAlias() {
        return fieldEntityAlias;
    }

    public void setFieldEntityAlias(String fieldEntityAlias) {
        this.fieldEntityAlias = fieldEntityAlias;
    }

    public String getFieldEntityNumber() {
        return fieldEntityNumber;
    }

    public void setFieldEntityNumber(String fieldEntityNumber) {
        this.fieldEntityNumber = fieldEntityNumber;
    }

    public boolean isMultiLangField() {
        return multiLangField;
    }

    public void setMultiLangField(boolean multiLangField) {
        this.multiLangField = multiLangField;
    }

    public String getMultiLanguageTb() {
        return multiLanguageTb;
    }

    public void setMultiLanguageTb(String multiLanguageTb) {
        this.multiLanguageTb = multiLanguageTb;
    }

    public String getOriginField() {
        return originField;
    }

    public void setOriginField(String originField) {
        this.originField = originField;
    }

    public String getPkDbField() {
        return pkDbField;
    }

    public void setPkDbField(String pkDbField) {
        this.pkDbField = pkDbField;
    }

    public String getPkField() {
        return pkField;
    }

    public void setPkField(String pkField) {
        this.pkField = pkField;
    }

    public String getPkType() {
        return pkType;
    }

    public void setPkType(String pkType) {
        this.pkType = pkType;
    }

    public void setPrivacyField(boolean privacyField) {
        this.privacyField = privacyField;
    }

    public void setSplitField(boolean splitField) {
        this.splitField = splitField;
    }

    public void setSubEntryField(boolean subEntryField) {
        this.subEntryField = subEntryField;
    }

    public void setSubEntryParentTb(String subEntryParentTb) {
        this.subEntryParentTb = subEntryParentTb;
    }

    public void setSubEntryParentTbPk(String subEntryParentTbPk) {
        this.subEntryParentTbPk = subEntryParentTbPk;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
