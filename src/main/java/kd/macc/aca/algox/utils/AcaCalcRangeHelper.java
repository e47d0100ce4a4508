/*
 * Collects the cost objects within a period's calculation range from two sources into one set that
 * drops repeats. The sources are the calculation results of the cost account and the period's
 * planned output bills with status "C". When a production org is given, the set is narrowed by a
 * query on the cost objects themselves.
 */
package kd.macc.aca.algox.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算范围
 **/
public class AcaCalcRangeHelper {

    /**
     * The cost objects of the period: those with a calculation result of the org's cost account and
     * those with a planned output (cad_plannedoutputbill) dated in the period; with a production
     * org, only its cost objects.
     */
    public static Set<Long> getCalResultAndPlanCostObject(Long orgId, Long costAccountId, Long periodId, Long manuOrgId) {
        Set<Long> ids = new HashSet<>();
        QFilter resultFilter = new QFilter("org", "=", orgId);
        resultFilter.and("costaccount", "=", costAccountId);
        resultFilter.and("period", "=", periodId);
        for (DynamicObject result : QueryServiceHelper.query("aca_calcresult", "costobject", resultFilter.toArray())) {
            ids.add(result.getLong("costobject"));
        }
        // When the period does not exist, only cost objects with calculation results are returned.
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        if (period != null) {
            QFilter planFilter = new QFilter("accountorg", "=", orgId);
            planFilter.and("billstatus", "=", "C");
            planFilter.and("bizdate", ">=", period.getDate("begindate"));
            planFilter.and("bizdate", "<=", period.getDate("enddate"));
            for (DynamicObject plan : QueryServiceHelper.query("cad_plannedoutputbill", "costobject", planFilter.toArray())) {
                ids.add(plan.getLong("costobject"));
            }
        }
        // A null or zero production org returns the whole set; otherwise only ids whose cost
        // object has that production org are kept.
        if (manuOrgId != null && manuOrgId != 0L) {
            Set<Long> ofManuOrg = new HashSet<>();
            QueryServiceHelper.query("cad_costobject", "id", new QFilter[]{new QFilter("id", "in", ids), new QFilter("manuorg", "=", manuOrgId)})
                    .forEach(c -> ofManuOrg.add(c.getLong("id")));
            // A new set is returned, and its iteration order is not the query order.
            return ofManuOrg;
        }
        return ids;
    }
}
