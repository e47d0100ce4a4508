/*
 * Logs a real-time cost recalculation from its JSON parameters and frees the cost account's
 * real-time calculation mutex afterwards; this class only releases that mutex and never takes it.
 */
package kd.macc.aca.business.service;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;

/**
 * 实时成本重算服务（macc/aca）：记录每次重算，结束时释放成本账簿的重算锁
 **/
public class RealTimeCalcService {

    public static final String LOG_ENTITY = "aca_realtimecalclog";

    /**
     * Records the recalculation given as JSON (orgId, costAccountId, type, startDate, endDate in
     * "yyyy-MM-dd HH:mm:ss") in the log, then releases the cost account's mutex.
     */
    public void actRealTimeCalc(String json) {
        JSONObject params = JSONObject.parseObject(json);
        // Read before the try so the finally block can release the mutex for this account.
        Long costAccountId = params.getLong("costAccountId");
        try {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            log.set("org", params.getLong("orgId"));
            log.set("costaccount", costAccountId);
            log.set("calctype", params.getString("type"));
            log.set("startdate", params.getDate("startDate"));
            log.set("enddate", params.getDate("endDate"));
            log.set("calctime", new Date());
            log.set("creator", RequestContext.get().getCurrUserId());
            // The result is always written as success; if building or saving the log throws, no
            // log is kept.
            log.set("result", "success");
            SaveServiceHelper.save(new DynamicObject[]{log});
        } finally {
            // Runs whether or not the save succeeded, so a failed log never leaves the account
            // locked.
            AcaMutexHelper.releaseMutex(AcaMutexEnum.REALTIME_CALCULATE, costAccountId);
        }
    }
}
