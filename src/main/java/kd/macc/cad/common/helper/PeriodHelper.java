package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间
 **/
public class PeriodHelper {

    /**
     * The current period (bd_period) of an enabled cost account, from the system control entity;
     * null when the cost account is not enabled.
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        QFilter costAccountFilter = new QFilter("entry.costaccount", "=", costAccountId);
        QFilter enabledFilter = new QFilter("entry.isenabled", "=", '1');
        DynamicObject sysCtrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[]{costAccountFilter, enabledFilter});
        if (sysCtrl == null || sysCtrl.getLong("currentperiod") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(sysCtrl.getLong("currentperiod"), "bd_period");
    }
}
