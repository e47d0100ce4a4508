// Stand-in for the host platform: the type of an entity (a form's or a bill's), with its table alias and entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    private String alias;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The entity itself and all its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        addEntries(this, all);
        return all;
    }

    private static void addEntries(DynamicObjectType type, Map<String, EntityType> all) {
        type.entries().forEach((name, entry) -> {
            all.put(name, (EntityType) entry);
            addEntries(entry, all);
        });
    }
}
