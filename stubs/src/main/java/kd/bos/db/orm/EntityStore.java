// Stand-in for the host platform's ORM storage: maps DynamicObjects of the schema entity types to the H2 tables
// (main table, entry/sub-entry tables, multi-select base data tables) and back.
package kd.bos.db.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.H2Database;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.id.IDService;
import kd.bos.metadata.schema.EntitySchemas;

/**
 * Stores DynamicObjects of the schema entity types in H2 tables and reads them back. createTables
 * builds the tables from the schemas, Loader reads rows with their references, entries and
 * multi-select base data, and save and delete write a whole object tree in one transaction, then
 * report the pks to DtsConfigMonitor. Saving an existing row never updates its entry or
 * multi-select rows in place: it deletes them and inserts the current ones again.
 */
public final class EntityStore {

    private static final String SEQ_COLUMN = "fseq";

    private static final String MUL_PK_COLUMN = "fpkid";

    private static final String MUL_OWNER_COLUMN = "fid";

    private static final String MUL_REF_COLUMN = "fbasedataid";

    private EntityStore() {
    }

    // ------------------------------------------------------------------ tables

    /**
     * Creates the tables of every schema with a table; tables named by several schemas get the union of columns.
     */
    public static void createTables(Connection connection) throws SQLException {
        EntitySchemas schemas = EntitySchemas.get();
        for (JSONObject schema : schemas.all()) {
            MainEntityType type = schemas.getEntityType(schema.getString("number"));
            if (type != null) {
                createTable(connection, type, null);
            }
        }
    }

    /**
     * Entry tables get the parent's pk column, typed like the parent pk, and an INT fseq. Columns
     * are added one at a time with ADD COLUMN IF NOT EXISTS, so a table named by several schemas
     * gets the union of their columns, and a column that is already there keeps its first type.
     */
    private static void createTable(Connection connection, DynamicObjectType type, String parentColumnType) throws SQLException {
        Map<String, String> columns = new LinkedHashMap<>();
        DynamicSimpleProperty pk = (DynamicSimpleProperty) type.getPrimaryKey();
        String pkType = sqlType(pk);
        if (type instanceof EntryType) {
            columns.put(((EntryType) type).getParentColumn(), parentColumnType);
            columns.put(SEQ_COLUMN, "INT");
        }
        for (IDataEntityProperty each : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) each;
            if (property != pk && property instanceof DynamicSimpleProperty) {
                columns.putIfAbsent(property.getAlias(), sqlType(property));
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + pk.getAlias() + " " + pkType + " PRIMARY KEY)");
            for (Map.Entry<String, String> column : columns.entrySet()) {
                if (!column.getKey().equalsIgnoreCase(pk.getAlias())) {
                    statement.execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + column.getKey() + " " + column.getValue());
                }
            }
            for (IDataEntityProperty each : type.getProperties()) {
                if (each instanceof EntryProp) {
                    createTable(connection, ((EntryProp) each).getDynamicCollectionItemPropertyType(), pkType);
                } else if (each instanceof MulBasedataProp) {
                    MulBasedataProp mulProp = (MulBasedataProp) each;
                    BasedataProp refProp = (BasedataProp) mulProp.getDynamicCollectionItemPropertyType().getProperty(MUL_REF_COLUMN);
                    statement.execute("CREATE TABLE IF NOT EXISTS " + mulProp.getAlias() + " (" + MUL_PK_COLUMN + " BIGINT PRIMARY KEY, "
                            + MUL_OWNER_COLUMN + " " + pkType + ", " + MUL_REF_COLUMN + " " + sqlType(refProp) + ")");
                }
            }
        }
    }

    /**
     * A base data reference takes the SQL type of the referenced pk, so a String pk gives VARCHAR.
     * Any property not matched here becomes VARCHAR.
     */
    private static String sqlType(IDataEntityProperty property) {
        if (property instanceof BasedataProp) {
            return sqlType(((BasedataProp) property).getRefIdProp());
        }
        if (property instanceof BooleanProp) {
            return "CHAR(1)";
        }
        if (property instanceof IntegerProp || property instanceof TimeProp) {
            return "INT";
        }
        if (property instanceof DecimalProp) {
            return "DECIMAL(23,10)";
        }
        if (property instanceof LongProp) {
            return "BIGINT";
        }
        if (property instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    /**
     * Fills bos_entityobject (when that entity has a schema) with one row per entity schema: id = number = the entity
     * number, name, and bizappid from the schema's "app".
     */
    public static void registerEntityObjects() {
        EntitySchemas schemas = EntitySchemas.get();
        MainEntityType entityObjectType = schemas.getEntityType("bos_entityobject");
        if (entityObjectType == null) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (JSONObject schema : schemas.all()) {
            String number = schema.getString("number");
            if (!schemas.isEntity(number) || exists(entityObjectType, number)) {
                continue;
            }
            DynamicObject row = new DynamicObject(entityObjectType);
            row.set(entityObjectType.getPrimaryKey().getName(), number);
            setIfPresent(row, "number", number);
            setIfPresent(row, "name", schema.getString("name") == null ? number : schema.getString("name"));
            setIfPresent(row, "bizappid", schema.getString("app"));
            rows.add(row);
        }
        save(entityObjectType, rows.toArray(new DynamicObject[0]));
    }

    private static void setIfPresent(DynamicObject row, String name, Object value) {
        if (value != null && row.containsProperty(name)) {
            row.set(name, value);
        }
    }

    // ------------------------------------------------------------------ load

    /**
     * Every row of the entity, fully loaded (fields, references, entries, multi-select base data), in pk order.
     */
    public static List<DynamicObject> loadAll(MainEntityType type) {
        return H2Database.run(connection -> new Loader(connection).load(type, null, null));
    }

    public static DynamicObject loadByPk(MainEntityType type, Object pk) {
        if (isEmptyPk(pk)) {
            return null;
        }
        List<DynamicObject> rows = H2Database.run(connection -> new Loader(connection).load(type,
                type.getPrimaryKey().getAlias() + " = ?", new Object[]{toPk(pkClass(type), pk)}));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The rows with these pks, in the order of the pks; missing pks are skipped.
     */
    public static List<DynamicObject> loadByPks(MainEntityType type, Collection<?> pks) {
        return H2Database.run(connection -> {
            Loader loader = new Loader(connection);
            List<DynamicObject> rows = new ArrayList<>();
            for (Object pk : pks) {
                if (!isEmptyPk(pk)) {
                    rows.addAll(loader.load(type, type.getPrimaryKey().getAlias() + " = ?", new Object[]{toPk(pkClass(type), pk)}));
                }
            }
            return rows;
        });
    }

    public static boolean exists(MainEntityType type, Object pk) {
        if (isEmptyPk(pk)) {
            return false;
        }
        return H2Database.run(connection -> exists(connection, type, toPk(pkClass(type), pk)));
    }

    /**
     * The row a reference pk points to; when the entity has no schema or no such row, a row holding only the pk.
     */
    public static DynamicObject resolveReference(String entityNumber, Object pk) {
        if (pk instanceof DynamicObject || isEmptyPk(pk)) {
            return isEmptyPk(pk) ? null : (DynamicObject) pk;
        }
        MainEntityType type = EntitySchemas.get().getEntityType(entityNumber);
        DynamicObject row = type == null ? null : H2Database.run(connection -> new Loader(connection).reference(entityNumber, pk));
        if (row == null) {
            if (type == null) {
                type = EntitySchemas.get().getPlaceholderType(entityNumber, pk instanceof String ? String.class : Long.class);
            }
            row = new DynamicObject(type);
            row.setRawValue(type.getPrimaryKey().getName(), toPk(pkClass(type), pk));
        }
        return row;
    }

    /**
     * Loads rows with their references; each referenced row is loaded once per loader, so cycles end.
     */
    private static final class Loader {

        private final Connection connection;

        private final Map<String, DynamicObject> references = new HashMap<>();

        private Loader(Connection connection) {
            this.connection = connection;
        }

        /**
         * A row this loader has already built as a reference is reused, so an object reached both
         * directly and through a reference is one instance.
         */
        List<DynamicObject> load(MainEntityType type, String where, Object[] params) throws SQLException {
            List<Map<String, Object>> rows = select(connection, "SELECT * FROM " + type.getAlias()
                    + (where == null ? "" : " WHERE " + where) + " ORDER BY " + type.getPrimaryKey().getAlias(), params);
            List<DynamicObject> result = new ArrayList<>(rows.size());
            for (Map<String, Object> row : rows) {
                Object pk = toPk(pkClass(type), row.get(column(type.getPrimaryKey().getAlias())));
                DynamicObject cached = references.get(referenceKey(type.getName(), pk));
                result.add(cached != null ? cached : build(type, row));
            }
            return result;
        }

        DynamicObject reference(String entityNumber, Object pk) throws SQLException {
            MainEntityType type = EntitySchemas.get().getEntityType(entityNumber);
            if (type == null) {
                DynamicObject row = new DynamicObject(EntitySchemas.get().getPlaceholderType(entityNumber,
                        pk instanceof String ? String.class : Long.class));
                row.setRawValue("id", pk);
                return row;
            }
            Object typedPk = toPk(pkClass(type), pk);
            String key = referenceKey(type.getName(), typedPk);
            if (references.containsKey(key)) {
                return references.get(key);
            }
            List<Map<String, Object>> rows = select(connection, "SELECT * FROM " + type.getAlias() + " WHERE "
                    + type.getPrimaryKey().getAlias() + " = ?", new Object[]{typedPk});
            if (rows.isEmpty()) {
                // A missing row is cached as null too, so the query is not run again. containsKey,
                // not get, tells this null apart from an unseen key.
                references.put(key, null);
                return null;
            }
            return build(type, rows.get(0));
        }

        private DynamicObject build(DynamicObjectType type, Map<String, Object> row) throws SQLException {
            DynamicObject object = new DynamicObject(type);
            DynamicSimpleProperty pkProperty = (DynamicSimpleProperty) type.getPrimaryKey();
            Object pk = toPk(pkClass(type), row.get(column(pkProperty.getAlias())));
            object.setRawValue(pkProperty.getName(), pk);
            if (type instanceof MainEntityType) {
                // The row is registered before its fields are read, so a reference that cycles
                // back to it finds it in the cache instead of recursing without end.
                references.put(referenceKey(type.getName(), pk), object);
            }
            for (IDataEntityProperty each : type.getProperties()) {
                DynamicProperty property = (DynamicProperty) each;
                if (property == pkProperty) {
                    continue;
                }
                if (property instanceof BasedataProp) {
                    Object refPk = row.get(column(property.getAlias()));
                    DynamicObject ref = isEmptyPk(refPk) ? null : reference(((BasedataProp) property).getBaseEntityId(), refPk);
                    object.setRawValue(property.getName(), ref);
                    if (ref == null && !isEmptyPk(refPk)) {
                        // the referenced row is missing: the pk stays readable as "<name>_id" and is saved back
                        object.setRawValue(property.getName() + "_id", refPk);
                    }
                } else if (property instanceof EntryProp) {
                    EntryType entryType = (EntryType) ((EntryProp) property).getItemType();
                    DynamicObjectCollection entryRows = new DynamicObjectCollection(entryType);
                    for (Map<String, Object> entryRow : select(connection, "SELECT * FROM " + entryType.getAlias() + " WHERE "
                            + entryType.getParentColumn() + " = ? ORDER BY " + SEQ_COLUMN + ", " + entryType.getPrimaryKey().getAlias(), new Object[]{pk})) {
                        entryRows.add(build(entryType, entryRow));
                    }
                    object.setRawValue(property.getName(), entryRows);
                } else if (property instanceof MulBasedataProp) {
                    object.setRawValue(property.getName(), loadMulBasedata((MulBasedataProp) property, pk));
                } else if (property instanceof DynamicSimpleProperty) {
                    object.setRawValue(property.getName(), fromColumn(property, row.get(column(property.getAlias()))));
                }
            }
            return object;
        }

        private DynamicObjectCollection loadMulBasedata(MulBasedataProp property, Object ownerPk) throws SQLException {
            DynamicObjectType itemType = property.getDynamicCollectionItemPropertyType();
            DynamicObjectCollection items = (DynamicObjectCollection) property.getDefaultValue();
            for (Map<String, Object> row : select(connection, "SELECT * FROM " + property.getAlias() + " WHERE "
                    + MUL_OWNER_COLUMN + " = ? ORDER BY " + MUL_PK_COLUMN, new Object[]{ownerPk})) {
                DynamicObject item = new DynamicObject(itemType);
                item.setRawValue("pkid", row.get(column(MUL_PK_COLUMN)));
                Object refPk = row.get(column(MUL_REF_COLUMN));
                item.setRawValue(MUL_REF_COLUMN, isEmptyPk(refPk) ? null : reference(property.getBaseEntityId(), refPk));
                items.add(item);
            }
            return items;
        }
    }

    // ------------------------------------------------------------------ save / delete

    /**
     * Inserts or updates each row (new pks from IDService for rows without one) with its entries and multi-select
     * base data, all in one transaction.
     */
    public static void save(MainEntityType type, DynamicObject[] objects) {
        List<Object> inserted = new ArrayList<>();
        List<Object> updated = new ArrayList<>();
        H2Database.runInTransaction(connection -> {
            for (DynamicObject object : objects) {
                if (object != null) {
                    (saveRow(connection, type, object) ? updated : inserted).add(object.getPkValue());
                }
            }
            return null;
        });
        // The host's DTS sees the ORM's writes.
        DtsConfigMonitor.get().dataChanged(type.getName(), "insert", inserted);
        DtsConfigMonitor.get().dataChanged(type.getName(), "update", updated);
    }

    public static void delete(MainEntityType type, Collection<?> pks) {
        List<Object> deleted = new ArrayList<>();
        H2Database.runInTransaction(connection -> {
            for (Object pk : pks) {
                if (!isEmptyPk(pk)) {
                    Object typedPk = toPk(pkClass(type), pk);
                    deleteChildren(connection, type, typedPk);
                    update(connection, "DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " = ?", new Object[]{typedPk});
                    deleted.add(typedPk);
                }
            }
            return null;
        });
        DtsConfigMonitor.get().dataChanged(type.getName(), "delete", deleted);
    }

    /**
     * Returns whether the row existed (and was updated).
     */
    private static boolean saveRow(Connection connection, MainEntityType type, DynamicObject object) throws SQLException {
        String pkName = type.getPrimaryKey().getName();
        Object pk = object.getPkValue();
        // A row without a pk gets one from IDService, as text when the pk property is a String.
        // The pk is written back onto the object, so the caller sees it.
        pk = isEmptyPk(pk) ? newPk(type) : toPk(pkClass(type), pk);
        object.setRawValue(pkName, pk);
        List<DynamicSimpleProperty> columns = simpleColumns(type);
        List<Object> values = new ArrayList<>();
        for (DynamicSimpleProperty property : columns) {
            values.add(toColumn(property, columnValue(object, property)));
        }
        boolean existed = exists(connection, type, pk);
        if (existed) {
            if (!columns.isEmpty()) {
                StringBuilder sql = new StringBuilder("UPDATE ").append(type.getAlias()).append(" SET ");
                for (int i = 0; i < columns.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(columns.get(i).getAlias()).append(" = ?");
                }
                sql.append(" WHERE ").append(type.getPrimaryKey().getAlias()).append(" = ?");
                values.add(pk);
                update(connection, sql.toString(), values.toArray());
            }
            // Old children are removed before insertChildren adds the current ones, so entry rows
            // dropped from the collection disappear from the table.
            deleteChildren(connection, type, pk);
        } else {
            insert(connection, type.getAlias(), type.getPrimaryKey().getAlias(), pk, null, null, null, columns, values);
        }
        insertChildren(connection, type, object, pk);
        return existed;
    }

    private static void insertChildren(Connection connection, DynamicObjectType type, DynamicObject object, Object ownerPk) throws SQLException {
        for (IDataEntityProperty each : type.getProperties()) {
            Object value = object.getRawValue(each.getName());
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            if (each instanceof EntryProp) {
                EntryType entryType = (EntryType) ((EntryProp) each).getItemType();
                List<DynamicSimpleProperty> columns = simpleColumns(entryType);
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    Object rowPk = row.getPkValue();
                    // Entry rows keep a pk they already have. seq restarts at 1 for each
                    // collection and follows the collection order, which load reads back through
                    // ORDER BY fseq.
                    rowPk = isEmptyPk(rowPk) ? IDService.get().genLongId() : toPk(Long.class, rowPk);
                    row.setRawValue(entryType.getPrimaryKey().getName(), rowPk);
                    List<Object> values = new ArrayList<>();
                    for (DynamicSimpleProperty property : columns) {
                        values.add(toColumn(property, columnValue(row, property)));
                    }
                    insert(connection, entryType.getAlias(), entryType.getPrimaryKey().getAlias(), rowPk,
                            entryType.getParentColumn(), ownerPk, ++seq, columns, values);
                    insertChildren(connection, entryType, row, rowPk);
                }
            } else if (each instanceof MulBasedataProp) {
                MulBasedataProp mulProp = (MulBasedataProp) each;
                BasedataProp refProp = (BasedataProp) mulProp.getDynamicCollectionItemPropertyType().getProperty(MUL_REF_COLUMN);
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    Object itemPk = item.getRawValue("pkid");
                    itemPk = isEmptyPk(itemPk) ? IDService.get().genLongId() : toPk(Long.class, itemPk);
                    item.setRawValue("pkid", itemPk);
                    update(connection, "INSERT INTO " + mulProp.getAlias() + " (" + MUL_PK_COLUMN + ", " + MUL_OWNER_COLUMN + ", "
                            + MUL_REF_COLUMN + ") VALUES (?, ?, ?)",
                            new Object[]{itemPk, ownerPk, toColumn(refProp, item.getRawValue(MUL_REF_COLUMN))});
                }
            }
        }
    }

    private static void deleteChildren(Connection connection, DynamicObjectType type, Object ownerPk) throws SQLException {
        for (IDataEntityProperty each : type.getProperties()) {
            if (each instanceof EntryProp) {
                EntryType entryType = (EntryType) ((EntryProp) each).getItemType();
                String pkColumn = entryType.getPrimaryKey().getAlias();
                for (Map<String, Object> row : select(connection, "SELECT " + pkColumn + " FROM " + entryType.getAlias()
                        + " WHERE " + entryType.getParentColumn() + " = ?", new Object[]{ownerPk})) {
                    // Sub-entries are removed depth first, before their entry rows, because they
                    // are found through the entry row pks.
                    deleteChildren(connection, entryType, row.get(column(pkColumn)));
                }
                update(connection, "DELETE FROM " + entryType.getAlias() + " WHERE " + entryType.getParentColumn() + " = ?", new Object[]{ownerPk});
            } else if (each instanceof MulBasedataProp) {
                update(connection, "DELETE FROM " + ((MulBasedataProp) each).getAlias() + " WHERE " + MUL_OWNER_COLUMN + " = ?", new Object[]{ownerPk});
            }
        }
    }

    private static void insert(Connection connection, String table, String pkColumn, Object pk, String parentColumn, Object parentPk,
                               Integer seq, List<DynamicSimpleProperty> columns, List<Object> values) throws SQLException {
        StringBuilder names = new StringBuilder(pkColumn);
        List<Object> params = new ArrayList<>();
        params.add(pk);
        if (parentColumn != null) {
            names.append(", ").append(parentColumn).append(", ").append(SEQ_COLUMN);
            params.add(parentPk);
            params.add(seq);
        }
        for (int i = 0; i < columns.size(); i++) {
            names.append(", ").append(columns.get(i).getAlias());
            params.add(values.get(i));
        }
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < params.size(); i++) {
            marks.append(", ?");
        }
        update(connection, "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", params.toArray());
    }

    /**
     * The column properties of a type except its pk; one per column (the first property wins a shared column).
     */
    private static List<DynamicSimpleProperty> simpleColumns(DynamicObjectType type) {
        Map<String, DynamicSimpleProperty> columns = new LinkedHashMap<>();
        for (IDataEntityProperty each : type.getProperties()) {
            if (each instanceof DynamicSimpleProperty && each != type.getPrimaryKey()) {
                DynamicSimpleProperty property = (DynamicSimpleProperty) each;
                // Aliases are compared upper-cased, so two properties on one column yield one
                // parameter, and a property that shares the pk column is dropped.
                columns.putIfAbsent(property.getAlias().toUpperCase(Locale.ROOT), property);
            }
        }
        columns.remove(type.getPrimaryKey().getAlias().toUpperCase(Locale.ROOT));
        return new ArrayList<>(columns.values());
    }

    private static boolean exists(Connection connection, MainEntityType type, Object pk) throws SQLException {
        return !select(connection, "SELECT 1 FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " = ?",
                new Object[]{pk}).isEmpty();
    }

    // ------------------------------------------------------------------ values

    private static Object newPk(MainEntityType type) {
        long id = IDService.get().genLongId();
        return String.class.equals(pkClass(type)) ? String.valueOf(id) : (Object) id;
    }

    private static Class<?> pkClass(DynamicObjectType type) {
        return type.getPrimaryKey().getPropertyType();
    }

    /**
     * An empty pk: null, 0 or a blank text.
     */
    public static boolean isEmptyPk(Object pk) {
        if (pk == null) {
            return true;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue() == 0L;
        }
        return pk instanceof String && ((String) pk).trim().isEmpty();
    }

    /**
     * Converts a pk (number, text or DynamicObject) to the pk class of the entity (String or Long).
     */
    public static Object toPk(Class<?> pkClass, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null) {
            return null;
        }
        if (String.class.equals(pkClass)) {
            return pk.toString();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        // Text is parsed, so non-numeric text for a Long pk throws NumberFormatException.
        return Long.parseLong(pk.toString().trim());
    }

    private static Object columnValue(DynamicObject object, DynamicProperty property) {
        Object value = object.getRawValue(property.getName());
        if (value == null && property instanceof BasedataProp) {
            // An unset reference falls back to "<name>_id", which build fills when the referenced
            // row was missing, so that pk survives a load and save.
            return object.getRawValue(property.getName() + "_id");
        }
        return value;
    }

    private static Object toColumn(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        if (property instanceof BasedataProp) {
            Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            return isEmptyPk(pk) ? null : toPk(((BasedataProp) property).getRefIdProp().getPropertyType(), pk);
        }
        if (property instanceof BooleanProp) {
            return toBoolean(value) ? "1" : "0";
        }
        if (property instanceof IntegerProp || property instanceof TimeProp) {
            return toDecimal(value).intValue();
        }
        if (property instanceof DecimalProp) {
            return toDecimal(value);
        }
        if (property instanceof LongProp) {
            return toDecimal(value).longValue();
        }
        if (property instanceof DateTimeProp) {
            return value instanceof Date ? new Timestamp(((Date) value).getTime()) : value;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value.toString();
    }

    private static Object fromColumn(DynamicProperty property, Object value) {
        if (property instanceof MuliLangTextProp) {
            // NULL columns read back as the empty value of their type: an empty OrmLocaleValue,
            // false, 0, BigDecimal.ZERO, 0L or "". Only dates stay null.
            return value == null ? new OrmLocaleValue() : new OrmLocaleValue(value.toString());
        }
        if (property instanceof BooleanProp) {
            return value != null && toBoolean(value);
        }
        if (property instanceof IntegerProp || property instanceof TimeProp) {
            return value == null ? 0 : ((Number) value).intValue();
        }
        if (property instanceof DecimalProp) {
            return value == null ? BigDecimal.ZERO : value;
        }
        if (property instanceof LongProp) {
            return value == null ? 0L : ((Number) value).longValue();
        }
        if (property instanceof DateTimeProp) {
            return value == null ? null : new Date(((Date) value).getTime());
        }
        return value == null ? "" : value.toString();
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        // Only "1" and "true" (case ignored) are true; any other text is false.
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    // ------------------------------------------------------------------ jdbc

    private static String referenceKey(String entityNumber, Object pk) {
        return entityNumber.toLowerCase(Locale.ROOT) + "#" + pk;
    }

    private static String column(String name) {
        return name.toUpperCase(Locale.ROOT);
    }

    private static List<Map<String, Object>> select(Connection connection, String sql, Object[] params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            H2Database.bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        // Labels are upper-cased to match column(), since H2 reports unquoted
                        // names in upper case.
                        row.put(meta.getColumnLabel(i).toUpperCase(Locale.ROOT), resultSet.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        }
    }

    private static void update(Connection connection, String sql, Object[] params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            H2Database.bind(statement, params);
            statement.executeUpdate();
        }
    }
}
