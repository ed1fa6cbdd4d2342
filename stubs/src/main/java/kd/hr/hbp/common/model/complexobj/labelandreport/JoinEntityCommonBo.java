// Stand-in for the HR base layer's join entity model (kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo):
// one entity of a search object's join tree (the main entity is long number "0").
package kd.hr.hbp.common.model.complexobj.labelandreport;

public class JoinEntityCommonBo {

    private String id;

    private String entityNumber;

    /** alias of the entity in the object; the prefix of its field aliases */
    private String entityAlias;

    /** "main" or "sub" */
    private String type;

    /** position in the join tree: "0", "0!1", "0!1!2" ... */
    private String longNumber;

    /** long number of the parent entity; null for the main entity */
    private String parentLongNumber;

    /** depth in the join tree: the number of "!" in the long number */
    private int level;

    public JoinEntityCommonBo() {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setParentLongNumber(String parentLongNumber) {
        this.parentLongNumber = parentLongNumber;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
