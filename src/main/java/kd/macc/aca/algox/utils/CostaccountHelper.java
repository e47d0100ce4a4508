package kd.macc.aca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿
 **/
public class CostaccountHelper {

    /**
     * Whether the cost account calculates by cost element: its accounting policy's "iselement".
     */
    public static boolean getCostElementByCostAccount(Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.iselement iselement",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        // False also when the cost account is not found.
        return costAccount != null && costAccount.getBoolean("iselement");
    }
}
