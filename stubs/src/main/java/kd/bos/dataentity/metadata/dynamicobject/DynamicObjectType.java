// Stand-in for the host platform: an entity type read from the metadata file (name, reference fields, entries).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType {
    private final String name;
    private final Map<String, String> refs = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    private final Set<String> fields = new LinkedHashSet<>();
    private final Set<String> decimals = new LinkedHashSet<>();
    private final Set<String> booleans = new LinkedHashSet<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> mulrefs = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    /** A multi-reference field's row type (its "fbasedataid" points to the entity), or null. */
    public DynamicObjectType mulref(String field) {
        return mulrefs.get(field);
    }

    /** Declares a multi-reference field to the entity. */
    public void addMulref(String field, String entity) {
        DynamicObjectType row = new DynamicObjectType(field);
        row.refs.put("fbasedataid", entity);
        mulrefs.put(field, row);
    }

    /** The values a new object of this type starts with. */
    public Map<String, Object> defaults() {
        return defaults;
    }

    /** The fields the metadata declares (references, plain and decimal fields), with their defaults. */
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        Set<String> names = new LinkedHashSet<>(refs.keySet());
        names.addAll(fields);
        names.addAll(decimals);
        names.addAll(booleans);
        names.forEach(n -> properties.add(new FieldProp(n, defaults.get(n))));
        return properties;
    }

    /** The entity a reference field points to, or null for a plain field. */
    public String refEntity(String field) {
        return refs.get(field);
    }

    public Map<String, String> refs() {
        return refs;
    }

    /** The entry type under this name, or null. */
    public DynamicObjectType entry(String field) {
        return entries.get(field);
    }

    public Map<String, DynamicObjectType> entries() {
        return entries;
    }

    /** The plain fields the metadata declares (entries name theirs so a field can be found in its entry). */
    public Set<String> fields() {
        return fields;
    }

    /** The decimal fields, whose values are BigDecimals. */
    public Set<String> decimals() {
        return decimals;
    }

    /** The text fields (combos), whose values are Strings. */
    public Set<String> texts() {
        return texts;
    }

    private final Set<String> texts = new java.util.HashSet<>();

    /** The boolean fields, whose values are Booleans. */
    public Set<String> booleans() {
        return booleans;
    }

    /** A value as the field holds it: a decimal field's number as a BigDecimal, a boolean field's text as a Boolean. */
    public Object convert(String field, Object value) {
        if (value == null || "".equals(value)) {
            return value;
        }
        if (decimals.contains(field)) {
            return new java.math.BigDecimal(value.toString());
        }
        if (texts.contains(field)) {
            return value.toString();
        }
        return booleans.contains(field) && !(value instanceof Boolean) ? "true".equals(value.toString()) || "1".equals(value.toString()) : value;
    }

    /** Whether the field (of the header or an entry) holds decimals. */
    public boolean decimalField(String field) {
        String entry = entryOf(field);
        return (entry == null ? this : entryType(entry)).decimals.contains(field);
    }

    /** The entry (or sub-entry) that holds a field, or null for a header field. */
    public String entryOf(String field) {
        for (Map.Entry<String, DynamicObjectType> entry : entries.entrySet()) {
            DynamicObjectType type = entry.getValue();
            String inner = type.entryOf(field);
            if (inner != null) {
                return inner;
            }
            if (type.refs.containsKey(field) || type.fields.contains(field) || type.texts.contains(field) || type.decimals.contains(field) || type.booleans.contains(field)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The entry whose rows hold the named sub-entry, or null when it is a top entry or unknown. */
    public String parentEntryOf(String entryName) {
        for (Map.Entry<String, DynamicObjectType> entry : entries.entrySet()) {
            if (entry.getValue().entries.containsKey(entryName)) {
                return entry.getKey();
            }
            String inner = entry.getValue().parentEntryOf(entryName);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The type of an entry or sub-entry by name. */
    public DynamicObjectType entryType(String entryName) {
        if (entries.containsKey(entryName)) {
            return entries.get(entryName);
        }
        for (DynamicObjectType type : entries.values()) {
            DynamicObjectType inner = type.entryType(entryName);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
