// Stand-in for the host platform: a form's data model over its data entity.
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

public class Model implements IDataModel {
    private DynamicObject data;

    public Model(DynamicObject data) {
        this.data = data;
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    /** Sets a field; a reference field takes its object or its id. */
    @Override
    public void setValue(String name, Object value) {
        if ("".equals(value)) {
            value = null;
        }
        if (value != null && !(value instanceof DynamicObject) && data.getDataEntityType().refEntity(name) != null) {
            value = Long.parseLong(value.toString());
        }
        data.set(name, value);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return data.getDataEntityType();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    void setDataEntity(DynamicObject data) {
        this.data = data;
    }
}
