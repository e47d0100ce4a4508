// Stand-in for the host platform: loads the objects that reference fields point to.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    /** Replaces each reference id in the objects with the object it points to. */
    public static void loadRefence(DynamicObject[] objects, DynamicObjectType type) {
        for (DynamicObject obj : objects) {
            for (String field : type.refs().keySet()) {
                Object value = obj.get(field);
                if (value instanceof DynamicObject) {
                    obj.set(field, value);
                }
            }
        }
    }
}
