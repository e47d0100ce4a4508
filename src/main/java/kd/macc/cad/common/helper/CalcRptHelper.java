package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核算报告
 **/
public class CalcRptHelper {

    /**
     * The currency of a cost account, from its accounting policy.
     */
    public static Long getCurrency(DynamicObject costAccount) {
        return costAccount.getLong("calpolicy.currency.id");
    }
}
