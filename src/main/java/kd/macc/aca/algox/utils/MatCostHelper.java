/*
 * Reads the standard cost of one material cost information record by its id.
 */
package kd.macc.aca.algox.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料成本信息（bd_materialcostinfo：standardcost）
 **/
public class MatCostHelper {

    /**
     * The standard price of the material cost information; 0 when it has none.
     */
    public static BigDecimal getMatStdPrice(Long matCostInfoId) {
        DynamicObject costInfo = QueryServiceHelper.queryOne("bd_materialcostinfo", "standardcost",
                new QFilter[]{new QFilter("id", "=", matCostInfoId)});
        // Zero is answered both for no matching record and for an empty standard cost, so the
        // result is never null and can go straight into arithmetic.
        return costInfo == null || costInfo.getBigDecimal("standardcost") == null ? BigDecimal.ZERO : costInfo.getBigDecimal("standardcost");
    }
}
