// Stand-in for the HR base layer's document to save (kd.hr.hbp.business.service.query.es.EsBatchValue): the document
// id and its property values.
package kd.hr.hbp.business.service.query.es;

public class EsBatchValue {

    private final String id;

    private final EsPropertyValue[] values;

    public EsBatchValue(Long id, EsPropertyValue[] values) {
        this.id = String.valueOf(id);
        this.values = values;
    }

    public String getId() {
        return id;
    }

    public Object[] getValues() {
        return values;
    }
}
