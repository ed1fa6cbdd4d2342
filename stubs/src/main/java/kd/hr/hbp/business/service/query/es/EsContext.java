// Stand-in for the HR base layer's completion context (kd.hr.hbp.business.service.query.es.EsContext): the name,
// type (e.g. category) and document path of one context of a completion field.
package kd.hr.hbp.business.service.query.es;

public class EsContext {

    private String name;

    private String type;

    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
