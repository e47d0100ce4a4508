package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
        // The enabled flag is compared with the character '1'.
        QFilter enabledFilter = new QFilter("entry.isenabled", "=", '1');
        DynamicObject sysCtrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[]{costAccountFilter, enabledFilter});
        // A current period of 0 means none has been set, treated like a missing row.
        if (sysCtrl == null || sysCtrl.getLong("currentperiod") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(sysCtrl.getLong("currentperiod"), "bd_period");
    }

    /**
     * The system control row of the cost account: its current period ("currentperiod") and the
     * period it was enabled from ("startperiod"); null when it has none.
     */
    public static DynamicObject getCurrentPeriodAndEnAblePeriod(Long costAccountId) {
        // The filter picks the control object that holds this cost account. The loop then picks
        // that account's row from its entries.
        DynamicObject sysCtrl = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", "entry",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId)});
        if (sysCtrl == null) {
            return null;
        }
        for (DynamicObject row : sysCtrl.getDynamicObjectCollection("entry")) {
            // The Long argument is unboxed here, so a null costAccountId throws
            // NullPointerException.
            if (row.getLong("costaccount") == costAccountId) {
                return row;
            }
        }
        return null;
    }

    /**
     * The bills whose voucher is not in the current period of the bill's cost account, with the
     * reason (gl_voucher holds the voucher's period); empty when every voucher is.
     */
    public static java.util.Map<Long, String> voucherInCurrentPeriod(String billFormId, java.util.Map<Long, Long> billToVoucherId) {
        java.util.Map<Long, String> refused = new java.util.HashMap<>();
        for (java.util.Map.Entry<Long, Long> entry : billToVoucherId.entrySet()) {
            // Each entry costs a bill load, a voucher load and a period lookup, so large maps mean
            // many round trips.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(entry.getKey(), billFormId);
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(entry.getValue(), "gl_voucher");
            DynamicObject current = bill == null ? null : getCurrentPeriod(bill.getLong("costaccount"));
            // A missing bill, voucher or current period also refuses the bill, with the same
            // message.
            if (voucher == null || current == null || voucher.getLong("period") != current.getLong("id")) {
                refused.put(entry.getKey(), kd.bos.dataentity.resource.ResManager.loadKDString("凭证不在成本账簿的当前期间，不能删除。",
                        "PeriodHelper_0", "macc-cad-common"));
            }
        }
        return refused;
    }

    /**
     * The period of the same type just before the given one, adjustment periods left out; null
     * for the first.
     */
    public static DynamicObject getPreviousPeriod(Object periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        if (period == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype"));
        filter.and("isadjustperiod", "=", false);
        // Only periods beginning strictly earlier count. Sorting by begin date descending makes
        // the first row the previous one.
        filter.and("begindate", "<", period.getDate("begindate"));
        DynamicObjectCollection previous = QueryServiceHelper.query("bd_period", "id", filter.toArray(), "begindate desc");
        // The query gives only the id, so the full period is loaded again.
        return previous.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(previous.get(0).getLong("id"), "bd_period");
    }

    /**
     * The period (bd_period) the cost account started in, from the system control entity; null
     * when it has none.
     */
    public static DynamicObject getStartPeriod(Long costAccountId) {
        DynamicObject sysCtrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.startperiod startperiod",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId)});
        // A start period of 0 means none is set.
        return sysCtrl == null || sysCtrl.getLong("startperiod") == 0L ? null
                : BusinessDataServiceHelper.loadSingle(sysCtrl.getLong("startperiod"), "bd_period");
    }

    /**
     * The end date of the cost account's current period; null when it has none.
     */
    public static java.util.Date getCurrentPeriodenddate(Long costAccountId) {
        DynamicObject period = getCurrentPeriod(costAccountId);
        // Null also when the account is not enabled, since getCurrentPeriod then returns null.
        return period == null ? null : period.getDate("enddate");
    }
}
