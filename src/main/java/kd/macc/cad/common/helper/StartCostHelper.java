package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 启用成本账簿
 **/
public class StartCostHelper {

    /**
     * Limits cost accounts to those the orgs have enabled.
     */
    public static QFilter getEnabledFilter(List<Object> orgIds, String appNum) {
        // The set drops cost accounts shared by several orgs and keeps first-seen order.
        Set<Long> costAccountIds = new LinkedHashSet<>();
        for (Object orgId : orgIds) {
            // Going through String accepts Long, Integer or numeric strings. Anything else, null
            // included, throws NumberFormatException.
            costAccountIds.addAll(CostAccountHelper.getOrgUseStdCostAccount(Long.valueOf(String.valueOf(orgId)), appNum));
        }
        return new QFilter("id", "in", costAccountIds);
    }

    /**
     * Limits cost accounts to those the org has enabled.
     */
    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appNum) {
        return new QFilter("id", "in", CostAccountHelper.getOrgUseStdCostAccount(orgId, appNum));
    }

    /**
     * Limits cost accounts to those the org has enabled; with isInit given, only those whose
     * initialisation is (or is not) finished.
     */
    public static QFilter getEnableQfilterByOrg(Long orgId, Boolean isInit, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        // Only enabled rows of the control entity count.
        filter.and("entry.isenabled", "=", true);
        if (isInit != null) {
            // A null isInit takes both initialised and uninitialised accounts.
            filter.and("entry.isinit", "=", isInit);
        }
        List<Long> costAccountIds = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount costaccount", filter.toArray())) {
            costAccountIds.add(row.getLong("costaccount"));
        }
        // With no match the filter gets an empty id list.
        return new QFilter("id", "in", costAccountIds);
    }

    /**
     * Limits cost accounts to those the org has enabled and finished initialising.
     */
    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appNum) {
        // Same as getEnableQfilterByOrg with isInit true.
        return getEnableQfilterByOrg(orgId, Boolean.TRUE, appNum);
    }

    /**
     * Limits periods to those the cost account of the org has used: of its period type, from its
     * start period to its current one.
     */
    public static QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("entry.costaccount", "=", costAccountId);
        kd.bos.dataentity.entity.DynamicObject sysCtrl = kd.bos.servicehelper.QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.startperiod startperiod,entry.currentperiod currentperiod,entry.calpolicy.periodtype periodtype", filter.toArray());
        if (sysCtrl == null) {
            // With no control row a filter on id 0 is returned rather than null, so callers can
            // always add it.
            return new QFilter("id", "=", 0L);
        }
        QFilter periodFilter = new QFilter("periodtype", "=", sysCtrl.getLong("periodtype"));
        // The range compares period ids, not dates, from start to current inclusive.
        periodFilter.and("id", ">=", sysCtrl.getLong("startperiod"));
        periodFilter.and("id", "<=", sysCtrl.getLong("currentperiod"));
        return periodFilter;
    }

    /**
     * Whether the cost account has finished its initialisation.
     */
    public static boolean isInit(Long costAccountId, String appNum) {
        QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);
        filter.and("entry.isinit", "=", true);
        // True when any control row marks the account as initialised.
        return kd.bos.servicehelper.QueryServiceHelper.exists("cal_sysctrlentity", filter.toArray());
    }

    /**
     * Limits periods to the period type of the cost account's accounting policy.
     */
    public static QFilter getPeriodTypeFilter(String appNum, Long costAccountId) {
        kd.bos.dataentity.entity.DynamicObject sysCtrl = kd.bos.servicehelper.QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.calpolicy.periodtype periodtype", new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId)});
        // Without a control row the period type falls back to 0.
        return new QFilter("periodtype", "=", sysCtrl == null ? 0L : sysCtrl.getLong("periodtype"));
    }

    /**
     * Limits cost accounts to those the orgs have enabled.
     */
    public static QFilter getEnabledCostAccountIdsFilter(List<Object> orgIds, String appNum) {
        // Same as getEnabledFilter.
        return getEnabledFilter(orgIds, appNum);
    }

    /**
     * The cost accounts the org has enabled in the app (sca_startstdcost), with isInit only those
     * whose initialisation is (or is not) finished; null when there are none.
     */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getCostAccounts(Long orgId, Boolean isInit, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        // Reads sca_startstdcost for the app, not cal_sysctrlentity as the filters above do.
        filter.and("appnum", "=", appNum);
        filter.and("entryentity.isenabled", "=", true);
        if (isInit != null) {
            filter.and("entryentity.isinit", "=", isInit);
        }
        List<Long> ids = new java.util.ArrayList<>();
        kd.bos.servicehelper.QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount", filter.toArray())
                .forEach(row -> ids.add(row.getLong("costaccount")));
        kd.bos.dataentity.entity.DynamicObjectCollection costAccounts = kd.bos.servicehelper.QueryServiceHelper.query(
                "cal_bd_costaccount", "id,number,name", new QFilter[]{new QFilter("id", "in", ids)});
        // Null rather than an empty collection when nothing matches, so callers must check;
        // getCostAccountItems does.
        return costAccounts.isEmpty() ? null : costAccounts;
    }

    /**
     * The org's enabled cost accounts as combo items (value: id, caption: name); with isInit
     * only those whose initialisation is (or is not) finished.
     */
    public static List<kd.bos.form.field.ComboItem> getCostAccountItems(Long orgId, Boolean isInit, String appNum) {
        List<kd.bos.form.field.ComboItem> items = new java.util.ArrayList<>();
        kd.bos.dataentity.entity.DynamicObjectCollection costAccounts = getCostAccounts(orgId, isInit, appNum);
        if (costAccounts != null) {
            for (kd.bos.dataentity.entity.DynamicObject costAccount : costAccounts) {
                // Caption is the name, value the id as a string.
                items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(costAccount.getString("name")),
                        costAccount.getString("id")));
            }
        }
        return items;
    }
}
