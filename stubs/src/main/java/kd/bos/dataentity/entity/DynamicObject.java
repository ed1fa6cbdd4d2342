// Stand-in for the host platform's data row (kd.bos.dataentity.entity.DynamicObject): the values of one entity,
// entry or query row by property name (case ignored). References hold the referenced DynamicObject; a raw pk
// set on a reference is turned into the referenced row when read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.orm.EntityStore;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType dataEntityType;

    /** lower-case property name -> value */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            values.put(key(property.getName()), ((DynamicProperty) property).getDefaultValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    @Override
    public Object getPkValue() {
        return dataEntityType.getPrimaryKey() == null ? null : values.get(key(dataEntityType.getPrimaryKey().getName()));
    }

    public boolean containsProperty(String name) {
        return dataEntityType.getProperty(name) != null;
    }

    /**
     * The value of a property; "a.b" reads b of the row referenced by a (null when a is empty), "ref_id" the pk of a
     * reference. An unknown property throws, as on the platform.
     */
    public Object get(String name) {
        DynamicProperty property = dataEntityType.getProperty(name);
        if (property != null) {
            return read(property);
        }
        String lower = key(name);
        if (lower.endsWith("_id")) {
            DynamicProperty refProperty = dataEntityType.getProperty(name.substring(0, name.length() - 3));
            if (refProperty instanceof BasedataProp) {
                Object ref = values.get(key(refProperty.getName()));
                if (ref == null) {
                    // a reference loaded from a pk whose row is missing keeps that pk
                    return values.get(lower);
                }
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                DynamicProperty headProperty = dataEntityType.getProperty(name.substring(0, dot));
                // "ref.id" of a reference whose row is missing still gives the stored pk
                return headProperty instanceof BasedataProp && "id".equalsIgnoreCase(name.substring(dot + 1))
                        ? values.get(key(headProperty.getName()) + "_id") : null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        throw new IllegalArgumentException("Property '" + name + "' does not exist in " + dataEntityType.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty property = dataEntityType.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Property '" + name + "' does not exist in " + dataEntityType.getName());
        }
        if (property instanceof MuliLangTextProp && value instanceof String) {
            value = new OrmLocaleValue((String) value);
        } else if (property instanceof MuliLangTextProp && value instanceof LocaleString && !(value instanceof OrmLocaleValue)) {
            OrmLocaleValue localeValue = new OrmLocaleValue();
            localeValue.putAll((LocaleString) value);
            value = localeValue;
        }
        if (property instanceof BasedataProp) {
            values.remove(key(property.getName()) + "_id");
        }
        values.put(key(property.getName()), value);
    }

    /**
     * The stored value without turning a raw reference pk into a row (for the ORM stand-in).
     */
    public Object getRawValue(String name) {
        return values.get(key(name));
    }

    /**
     * Stores a value as it is (for the ORM stand-in).
     */
    public void setRawValue(String name, Object value) {
        values.put(key(name), value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value.toString();
    }

    public long getLong(String name) {
        Number number = toNumber(get(name));
        return number == null ? 0L : number.longValue();
    }

    public int getInt(String name) {
        Number number = toNumber(get(name));
        return number == null ? 0 : number.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        Number number = toNumber(value);
        return number == null ? null : new BigDecimal(number.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new OrmLocaleValue(value.toString());
    }

    private Object read(DynamicProperty property) {
        String key = key(property.getName());
        Object value = values.get(key);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = EntityStore.resolveReference(((BasedataProp) property).getBaseEntityId(), value);
            values.put(key, ref);
            return ref;
        }
        return value;
    }

    private static Number toNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + "[" + getPkValue() + "]";
    }
}
