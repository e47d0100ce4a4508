package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿
 **/
public class CostAccountHelper {

    /**
     * The cost accounts the org has enabled, from the system control entity.
     */
    public static List<Long> getOrgUseStdCostAccount(Long orgId, String appId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // Only entry rows with isenabled equal to '1' are taken.
        QFilter enabledFilter = new QFilter("entry.isenabled", "=", '1');
        List<Long> costAccountIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount costaccount",
                new QFilter[]{orgFilter, enabledFilter})) {
            // One id per matching entry row, in query order, with any repeats kept.
            costAccountIds.add(row.getLong("costaccount"));
        }
        return costAccountIds;
    }

    /**
     * Whether the cost account is kept by production org (several factories).
     */
    public static boolean isEnableMulFactory(Long costAccountId) {
        QFilter filter = new QFilter("id", "=", costAccountId);
        filter.and("enablemulfactory", "=", true);
        // True only when the account exists and has enablemulfactory set; an unknown id gives
        // false.
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }
}
