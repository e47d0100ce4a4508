/*
 * Collects the distinct nonzero cost object ids on the WIP cost initialization bills of one cost
 * center.
 */
package kd.macc.aca.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 在产品成本初始化（aca_wipcostinit）
 **/
public class AcaWipCostInitHelper {

    /**
     * The cost objects that bills of the cost center already initialise.
     */
    public static Set<Long> getUsedCostObject(long costCenterId) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject bill : QueryServiceHelper.query("aca_wipcostinit", "costobject",
                new QFilter[]{new QFilter("costcenter", "=", costCenterId)})) {
            // Bills whose cost object is 0 are skipped, and the set drops repeats across bills.
            if (bill.getLong("costobject") != 0L) {
                ids.add(bill.getLong("costobject"));
            }
        }
        return ids;
    }
}
