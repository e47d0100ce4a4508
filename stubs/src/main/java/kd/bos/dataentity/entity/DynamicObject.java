// Stand-in for the host platform: a data entity. Reference fields hold the referenced object or
// its id; an id is resolved through the in-memory store when the field is read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(fromDatabase);
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null ? null : new LocaleString(v.toString());
    }

    /** The raw values, references as they were set (object or id). */
    public Map<String, Object> values() {
        return values;
    }

    /** A field's value; "ref.field" reads a field of the referenced object. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            String field = name.substring(0, dot);
            Object raw = values.get(field);
            if ("id".equals(name.substring(dot + 1)) && raw != null && !(raw instanceof DynamicObject)) {
                return raw;
            }
            Object ref = get(field);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        Object v = values.get(name);
        if (v == null && (type.entry(name) != null || type.mulref(name) != null)) {
            v = new DynamicObjectCollection(type.entry(name) != null ? type.entry(name) : type.mulref(name));
            values.put(name, v);
        }
        String ref = type.refEntity(name);
        if (ref != null && v != null && !(v instanceof DynamicObject)) {
            return Store.get().loadSingle(ref, v);
        }
        return v;
    }

    /** Sets a field; "ref_id" sets a reference field by id, which may be given as text. */
    public void set(String name, Object value) {
        if (name.endsWith("_id") && type.refEntity(name.substring(0, name.length() - 3)) != null) {
            name = name.substring(0, name.length() - 3);
        }
        if (value instanceof String && ((String) value).matches("\\d+") && type.refEntity(name) != null) {
            value = Long.valueOf((String) value);
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
