// Stand-in for the host platform: writes data entities to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class SaveServiceHelper {
    /**
     * Unlike save, update does not call Host.saved after storing.
     */
    public static void update(DynamicObject obj) {
        Store.get().put(obj);
    }

    public static void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.get().put(obj);
        }
    }

    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.get().put(obj);
        }
        Host.saved();
        return objs;
    }
}
