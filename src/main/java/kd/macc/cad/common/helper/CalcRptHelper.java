package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核算报告
 **/
public class CalcRptHelper {

    /**
     * The currency of a cost account, from its accounting policy.
     */
    public static Long getCurrency(DynamicObject costAccount) {
        // Reads through the dotted path, so the cost account object has to carry
        // calpolicy.currency.
        return costAccount.getLong("calpolicy.currency.id");
    }

    /**
     * The current period of the org's cost account, from the system control entity; 0 when it has none.
     */
    public static Long getCurrPeriod(Long orgId, Long costAccountId) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("org", "=", orgId);
        filter.and("entry.costaccount", "=", costAccountId);
        DynamicObject sysCtrl = kd.bos.servicehelper.QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod currentperiod", filter.toArray());
        // 0, not null, marks a missing system control row, so callers must read 0 as no period.
        return sysCtrl == null ? 0L : sysCtrl.getLong("currentperiod");
    }
}
