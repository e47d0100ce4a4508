package kd.macc.aca.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 关账（aca_closeaccounttable：calorg, costaccount, manuorg, closeperiod）
 **/
public class AcaCloseAccountHelper {

    /**
     * The production orgs (0 for the whole org) of the close records of the org, cost account and
     * production org for the period; empty when the period is open.
     */
    public static List<Long> isCloseAccount(Long orgId, Long costAccountId, Long manuOrgId, Long periodId, String entityId) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        // Matching on manuorg exactly means every entry equals manuOrgId, with one entry per close
        // record.
        filter.and("manuorg", "=", manuOrgId);
        filter.and("closeperiod", "=", periodId);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("aca_closeaccounttable", "manuorg", filter.toArray())) {
            ids.add(row.getLong("manuorg"));
        }
        // A non-empty list means the period is closed for that org, cost account and production
        // org.
        return ids;
    }
}
