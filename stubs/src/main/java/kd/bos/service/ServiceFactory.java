// Stand-in for the host platform: hands out the host's services. The log service writes each entry
// to the store as a bos_log object.
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) (ILogService) info -> {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log");
                log.set("user", info.getUserID());
                log.set("org", info.getOrgID());
                log.set("opname", info.getOpName());
                log.set("opdescription", info.getOpDescription());
                log.set("bizobj", info.getBizObjID());
                log.set("bizapp", info.getBizAppID());
                log.set("optime", info.getOpTime());
                Store.get().put(log);
            };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
