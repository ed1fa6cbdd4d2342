// Stand-in for the HR base layer's table descriptor (kd.hr.hbp.business.service.complexobj.model.ComplexTableInfo):
// one physical table of a complex-object query, its key column and the extra columns read from it.
package kd.hr.hbp.business.service.complexobj.model;

import java.util.Map;
import java.util.Set;

/**
 * A plain holder with no logic: entity, table and key names are fixed by the constructor, while
 * every other field, including each set and map, stays null until its setter is called, and
 * getters return the stored reference as is.
 */
public class ComplexTableInfo {

    private final String entityName;

    private final String table;

    private final String pkField;

    private final String pkDbField;

    private String pkAlias;

    private String pkType;

    private String fieldAliasPrex;

    private Set<Object> pkList;

    /** Database columns to read from the table. */
    private Set<String> dbDecFieldAliasSet;

    /** Database column -> field alias (row map key). */
    private Map<String, String> dbDecFieldAliasMap;

    private Set<String> mulFields;

    /** Database column -> (pk -> value). */
    private Map<String, Map<Object, Object>> dbDecFieldVal;

    public ComplexTableInfo(String entityName, String table, String pkField, String pkDbField) {
        this.entityName = entityName;
        this.table = table;
        this.pkField = pkField;
        this.pkDbField = pkDbField;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTable() {
        return table;
    }

    public String getPkField() {
        return pkField;
    }

    public String getPkDbField() {
        return pkDbField;
    }

    public String getPkAlias() {
        return pkAlias;
    }

    public void setPkAlias(String pkAlias) {
        this.pkAlias = pkAlias;
    }

    public String getPkType() {
        return pkType;
    }

    public void setPkType(String pkType) {
        this.pkType = pkType;
    }

    public void setFieldAliasPrex(String fieldAliasPrex) {
        this.fieldAliasPrex = fieldAliasPrex;
    }

    public Set<Object> getPkList() {
        return pkList;
    }

    public void setPkList(Set<Object> pkList) {
        this.pkList = pkList;
    }

    public Set<String> getDbDecFieldAliasSet() {
        return dbDecFieldAliasSet;
    }

    public void setDbDecFieldAliasSet(Set<String> dbDecFieldAliasSet) {
        this.dbDecFieldAliasSet = dbDecFieldAliasSet;
    }

    public Map<String, String> getDbDecFieldAliasMap() {
        return dbDecFieldAliasMap;
    }

    public void setDbDecFieldAliasMap(Map<String, String> dbDecFieldAliasMap) {
        this.dbDecFieldAliasMap = dbDecFieldAliasMap;
    }

    public Set<String> getMulFields() {
        return mulFields;
    }

    public void setMulFields(Set<String> mulFields) {
        this.mulFields = mulFields;
    }

    public Map<String, Map<Object, Object>> getDbDecFieldVal() {
        return dbDecFieldVal;
    }

    public void setDbDecFieldVal(Map<String, Map<Object, Object>> dbDecFieldVal) {
        this.dbDecFieldVal = dbDecFieldVal;
    }
}
