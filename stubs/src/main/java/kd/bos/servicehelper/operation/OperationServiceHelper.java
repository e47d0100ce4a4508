// Stand-in for the host platform: runs an operation on objects with its plain effect on the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

public class OperationServiceHelper {
    /** The operation on the stored objects with these ids, without options. */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks) {
        return executeOperate(operationKey, entity, pks, null);
    }

    /** The operation on the stored objects with these ids. */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        return executeOperate(operationKey, entity, kd.bos.servicehelper.BusinessDataServiceHelper.load(pks, kd.bos.standin.Meta.type(entity)), option);
    }

    /** save stores the objects, submit/audit/unaudit set their status, delete removes them; other keys change nothing. */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs, OperateOption option) {
        for (DynamicObject obj : objs) {
            switch (operationKey) {
                case "submit":
                    obj.set("billstatus", "B");
                    Store.get().put(obj);
                    break;
                case "audit":
                    obj.set("billstatus", "C");
                    Store.get().put(obj);
                    break;
                case "unaudit":
                    obj.set("billstatus", "A");
                    Store.get().put(obj);
                    break;
                case "delete":
                    Store.get().remove(entity, obj.getPkValue());
                    break;
                case "save":
                    Store.get().put(obj);
                    break;
                default:
                    break;
            }
        }
        // This always reports success with every object listed, while the platform runs the
        // operation's validations and can return a failed result.
        OperationResult result = new OperationResult(true, null);
        for (DynamicObject obj : objs) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }
}
