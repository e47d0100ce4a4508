// Stand-in for the host platform: a form's data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    Object getValue(String name);

    void setValue(String name, Object value);

    DynamicObjectType getDataEntityType();

    DynamicObject getDataEntity();
}
