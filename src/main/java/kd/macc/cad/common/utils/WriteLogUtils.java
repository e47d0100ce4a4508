/*
 * Builds one application log entry and hands it to the given log service. The user and org come
 * from the request context, and the operation name, description, business object and app come from
 * the caller.
 */
package kd.macc.cad.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

/**
 * 操作日志
 **/
public class WriteLogUtils {

    /**
     * Writes an operation log entry for the current user and org.
     */
    public static void writeLog(ILogService logService, RequestContext context, String opName, String opDescription,
            String entityId, String appId) {
        AppLogInfo info = new AppLogInfo();
        info.setUserID(context.getCurrUserId());
        info.setOrgID(context.getOrgId());
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        info.setBizObjID(entityId);
        info.setBizAppID(appId);
        // The time is taken when the entry is written, not from the context.
        info.setOpTime(new Date());
        logService.addLog(info);
    }
}
