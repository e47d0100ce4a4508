package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本核算对象规则（cad_costobjectrule：accountorg, costcenter, status, biztype）
 **/
public class CostObjectHelper {

    /**
     * The cost object rule of the org and cost center (its "biztype"); null when there is none.
     */
    public static DynamicObject getRuleBy(Long orgId, Long costCenterId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("costcenter", "=", costCenterId);
        // Unlike the import in CostObjectService, this lookup does not filter on status, so a rule
        // of any status can match.
        return QueryServiceHelper.queryOne("cad_costobjectrule", "id,biztype", filter.toArray());
    }
}
