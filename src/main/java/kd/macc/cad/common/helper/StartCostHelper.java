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
        Set<Long> costAccountIds = new LinkedHashSet<>();
        for (Object orgId : orgIds) {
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
     * Limits cost accounts to those the orgs have enabled.
     */
    public static QFilter getEnabledCostAccountIdsFilter(List<Object> orgIds, String appNum) {
        return getEnabledFilter(orgIds, appNum);
    }
}
