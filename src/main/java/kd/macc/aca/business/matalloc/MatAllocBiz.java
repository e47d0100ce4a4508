package kd.macc.aca.business.matalloc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.enums.ScaAllocEnum;

/**
 * 材料耗用分配
 **/
public class MatAllocBiz {

    /**
     * The ids of the period's common-use bills of the cost account that allocate by a cost driver
     * and are not confirmed.
     */
    public static List<Long> getCommonAllocBills(Long costAccountId, Long periodId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        filter.and("usetype", "=", ScaAllocEnum.USETYPE_PUBLIC.getValue());
        // A cost driver id above 0 means the bill allocates by a driver.
        filter.and("costdriver", ">", 0L);
        // Confirmed bills are left out so they are not reallocated.
        filter.and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        List<Long> ids = new ArrayList<>();
        // Ordered by id; empty when no bill matches.
        for (DynamicObject bill : QueryServiceHelper.query("aca_matalloc", "id", filter.toArray(), "id")) {
            ids.add(bill.getLong("id"));
        }
        return ids;
    }
}
