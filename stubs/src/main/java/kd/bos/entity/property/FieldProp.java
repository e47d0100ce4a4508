// Stand-in for the host platform: a field of an entity, with its default value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final Object defValue;

    public FieldProp(String name, Object defValue) {
        this.name = name;
        this.defValue = defValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public Object getDefValue() {
        return defValue;
    }
}
