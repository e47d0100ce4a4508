// Stand-in for the host platform: loads whole data entities from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().loadSingle(entity, pk);
    }
}
