// Stand-in for the HR base layer's weighted search entity (kd.hr.hbp.common.model.smartsearch.SmartSearchEntity):
// an entity of the search object and the fields of it a weight applies to.
package kd.hr.hbp.common.model.smartsearch;

public class SmartSearchEntity {

    private String entityNumber;

    private String entityAlias;

    /** comma list of field aliases; empty means every field of the entity */
    private String fieldAliasStr;

    public SmartSearchEntity() {
    }

    public SmartSearchEntity(String entityNumber, String entityAlias, String fieldAliasStr) {
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
        this.fieldAliasStr = fieldAliasStr;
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

    public String getFieldAliasStr() {
        return fieldAliasStr;
    }

    public void setFieldAliasStr(String fieldAliasStr) {
        this.fieldAliasStr = fieldAliasStr;
    }

    @Override
    public String toString() {
        return "SmartSearchEntity{entityNumber=" + entityNumber + ", entityAlias=" + entityAlias
                + ", fieldAliasStr=" + fieldAliasStr + '}';
    }
}
