package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 成本中心
 **/
public class CostCenterHelper {

    /**
     * Limits cost centers to the enabled ones of duty 4 under the accounting org, and to the
     * production org when one is given.
     */
    public static QFilter getCostCenterByMultFactory(Long orgId, Long manuOrgId, String appId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("enable", "=", true);
        // Only cost centers with duty 4, the basic production duty in DutyIdConstants, are kept.
        filter.and("orgduty", "=", 4L);
        // A null manuOrgId places no limit on the production org.
        if (manuOrgId != null) {
            filter.and("manuorg", "=", manuOrgId);
        }
        return filter;
    }
}
