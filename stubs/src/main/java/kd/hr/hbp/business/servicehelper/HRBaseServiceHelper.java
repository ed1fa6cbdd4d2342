// Stand-in for the HR base layer's entity data helper (kd.hr.hbp.business.servicehelper.HRBaseServiceHelper):
// loads and saves DynamicObjects of one schema entity in the H2 database. Filters are evaluated in memory on
// the loaded rows (dotted paths through references, entries and multi-select base data).
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.orm.EntityStore;
import kd.bos.db.orm.PathValues;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterEvaluator;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    // ------------------------------------------------------------------ rows of the entity

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(type());
    }

    /**
     * Rows are loaded whole; the selectors only say what the caller reads.
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return select(filters, null, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return select(filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy, int top) {
        return select(filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return select(filters, null, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return EntityStore.loadByPk(type(), pk);
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return EntityStore.loadByPk(type(), pk);
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return first(select(new QFilter[]{filter}, null, 1));
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return first(select(filters, null, 1));
    }

    public DynamicObject loadSingle(Object pk) {
        return EntityStore.loadByPk(type(), pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return first(select(new QFilter[]{filter}, null, 1));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(select(filters, null, 1));
    }

    /**
     * The rows with these pks, in the order of the pks.
     */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return EntityStore.loadByPks(type(), pks == null ? new ArrayList<>() : Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return select(filters, null, -1).toArray(new DynamicObject[0]);
    }

    public boolean isExists(Object pk) {
        return EntityStore.exists(type(), pk);
    }

    public boolean isExists(QFilter[] filters) {
        return !select(filters, null, 1).isEmpty();
    }

    /**
     * Number of rows matching the filters; the first argument only names the query.
     */
    public int count(String algoKey, QFilter[] filters) {
        return select(filters, null, -1).size();
    }

    // ------------------------------------------------------------------ flat rows (selected values only)

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters).toArray(new DynamicObject[0]);
    }

    /**
     * One flat row per matching row (per entry row when a selector goes through an entry), holding the selected
     * values by selector: references give their pk, multi-language texts their text.
     */
    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return flatten(selectProperties, select(filters, null, -1), -1);
    }

    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        DynamicObject row = EntityStore.loadByPk(type(), pk);
        return row == null ? null : first(flatten(selectProperties, List.of(row), 1));
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters) {
        return first(flatten(selectProperties, select(filters, null, 1), 1));
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters, String orderBy) {
        return first(flatten(selectProperties, select(filters, orderBy, 1), 1));
    }

    /**
     * All top-level values of the first matching row, flat.
     */
    public DynamicObject queryOriginalOne(QFilter filter) {
        return first(flatten(null, select(new QFilter[]{filter}, null, 1), 1));
    }

    public DataSet queryDataSet(String algoKey, String selectProperties, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection flatRows = flatten(selectProperties, select(filters, orderBy, -1), top);
        List<Map<String, Object>> rows = new ArrayList<>(flatRows.size());
        for (DynamicObject flatRow : flatRows) {
            Map<String, Object> row = new HashMap<>();
            for (IDataEntityProperty property : flatRow.getDataEntityType().getProperties()) {
                row.put(property.getName(), flatRow.get(property.getName()));
            }
            rows.add(row);
        }
        return new ListDataSet(rows);
    }

    // ------------------------------------------------------------------ writes

    public void save(DynamicObject[] objects) {
        EntityStore.save(type(), objects);
    }

    /**
     * Saves one row (a new pk is assigned to a row without one) and returns its pk.
     */
    public Object saveOne(DynamicObject object) {
        EntityStore.save(type(), new DynamicObject[]{object});
        return object.getPkValue();
    }

    public void update(DynamicObject[] objects) {
        EntityStore.save(type(), objects);
    }

    public void updateOne(DynamicObject object) {
        EntityStore.save(type(), new DynamicObject[]{object});
    }

    public void updateDataOne(DynamicObject object) {
        EntityStore.save(type(), new DynamicObject[]{object});
    }

    public void deleteOne(Object pk) {
        EntityStore.delete(type(), List.of(pk));
    }

    public void deleteByFilter(QFilter[] filters) {
        List<Object> pks = select(filters, null, -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        EntityStore.delete(type(), pks);
    }

    // ------------------------------------------------------------------ internals

    private MainEntityType type() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    /**
     * Rows matching every non-null filter, ordered, at most top rows (top < 0: all).
     */
    private List<DynamicObject> select(QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : EntityStore.loadAll(type())) {
            if (matches(row, filters)) {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(PathValues.comparator(orderBy));
        }
        return top >= 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !QFilterEvaluator.matches(filter, path -> PathValues.valueOf(row, path))) {
                return false;
            }
        }
        return true;
    }

    private DynamicObjectCollection flatten(String selectProperties, List<DynamicObject> rows, int top) {
        List<String> selectors = selectors(selectProperties);
        DynamicObjectType flatType = new DynamicObjectType(entityName);
        for (String selector : selectors) {
            DynamicSimpleProperty property = new DynamicSimpleProperty(selector, selector, Object.class);
            if (selector.equalsIgnoreCase(type().getPrimaryKey().getName())) {
                flatType.setPrimaryKey(property);
            } else {
                flatType.addProperty(property);
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(flatType);
        for (DynamicObject row : rows) {
            List<Object> values = new ArrayList<>(selectors.size());
            int count = 1;
            for (String selector : selectors) {
                Object value = PathValues.flatValueOf(row, selector);
                if (value instanceof Collection) {
                    count = Math.max(count, ((Collection<?>) value).size());
                }
                values.add(value);
            }
            // Selectors that go through an entry give one flat row per entry row.
            for (int i = 0; i < count && (top < 0 || result.size() < top); i++) {
                DynamicObject flatRow = new DynamicObject(flatType);
                for (int j = 0; j < selectors.size(); j++) {
                    Object value = values.get(j);
                    if (value instanceof List) {
                        List<?> list = (List<?>) value;
                        value = i < list.size() ? list.get(i) : null;
                    }
                    flatRow.setRawValue(selectors.get(j), value);
                }
                result.add(flatRow);
            }
        }
        return result;
    }

    /**
     * The comma-separated selectors; none (or "*") means every top-level field and the pk.
     */
    private List<String> selectors(String selectProperties) {
        List<String> selectors = new ArrayList<>();
        if (selectProperties != null && !selectProperties.trim().isEmpty() && !"*".equals(selectProperties.trim())) {
            for (String selector : selectProperties.split(",")) {
                if (!selector.trim().isEmpty() && !selectors.contains(selector.trim().toLowerCase(Locale.ROOT))) {
                    selectors.add(selector.trim().toLowerCase(Locale.ROOT));
                }
            }
            return selectors;
        }
        for (IDataEntityProperty property : type().getProperties()) {
            if (((DynamicProperty) property).getItemTypeOrNull() == null) {
                selectors.add(property.getName().toLowerCase(Locale.ROOT));
            }
        }
        return selectors;
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
