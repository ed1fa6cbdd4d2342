// Stand-in for the HR base layer's sort of a query (kd.hr.hbp.business.service.query.es.storage.SortField): a field
// and its direction.
package kd.hr.hbp.business.service.query.es.storage;

public class SortField {

    private final String fieldName;

    private final boolean ascending;

    public SortField(String fieldName, boolean ascending) {
        this.fieldName = fieldName;
        this.ascending = ascending;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isAscending() {
        return ascending;
    }
}
