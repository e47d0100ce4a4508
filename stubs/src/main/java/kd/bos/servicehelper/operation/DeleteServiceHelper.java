// Stand-in for the host platform: deletes stored objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    /** Deletes the objects passing the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Query.load(entity, filters)) {
            count += Store.get().remove(entity, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
