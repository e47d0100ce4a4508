// Stand-in for the host platform: network mutexes on (entity, operation, id), held in the store of this process: a held one refuses a
// second holder until it is released.
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.standin.Store;

public class MutexHelper {
    public static boolean require(String entityKey, Object id, String operationKey, boolean isStrict, StringBuilder errInfo) {
        Long holder = Store.get().mutexes().putIfAbsent(entityKey + "|" + operationKey + "|" + id, RequestContext.get().getCurrUserId());
        if (holder != null) {
            errInfo.append("the data is locked by user ").append(holder).append(" for ").append(operationKey);
            return false;
        }
        return true;
    }

    /** Whether the operation may run on the data: no other user holds a mutex on it. */
    public static boolean enableReentrant(String entityKey, Object id, String operationKey) {
        long user = RequestContext.get().getCurrUserId();
        String prefix = entityKey + "|";
        String suffix = "|" + id;
        return Store.get().mutexes().entrySet().stream()
                .noneMatch(e -> e.getKey().startsWith(prefix) && e.getKey().endsWith(suffix) && e.getValue() != user);
    }

    public static boolean release(String entityKey, String operationKey, String id) {
        return Store.get().mutexes().remove(entityKey + "|" + operationKey + "|" + id) != null;
    }
}
