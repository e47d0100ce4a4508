/*
 * Builds the third tab of calculation results. For each result of one org, cost account and
 * period, it groups the second-tab rows by the pair of sub-element and sub-material and adds up
 * their quantity and amount. It then appends one summed row per pair and saves that result on its
 * own.
 */
package kd.macc.aca.algox.utils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计算结果单第3页签（convsubmatentryentity）：按子要素+子项物料汇总第2页签（submatentryentity）的数量和金额
 **/
public class AcaThirdDataGenHelper {

    /**
     * Fills the third tab of every calculation result of the org, cost account and period from
     * its sub-material rows, summed by sub-element and sub-material.
     */
    public static void genThirdData(Long orgId, Long costaccountId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        DynamicObject[] results = BusinessDataServiceHelper.load("aca_calcresult", "id", filter.toArray());
        for (DynamicObject result : results) {
            // Insertion order keeps the summed rows in the order each pair first appears; the
            // two-element array holds quantity, then amount.
            Map<List<Long>, BigDecimal[]> sums = new LinkedHashMap<>();
            for (DynamicObject row : result.getDynamicObjectCollection("submatentryentity")) {
                // The key is the pair of ids as a list, so rows with equal ids land in one sum;
                // e.g. (5,9) with qty 2 and amount 10 plus (5,9) with qty 3 and no amount give qty
                // 5 and amount 10.
                List<Long> key = List.of(row.getLong("subelement"), row.getLong("submaterial"));
                BigDecimal[] sum = sums.computeIfAbsent(key, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(BigDecimalUtil.getOrZero(row.getBigDecimal("qty")));
                sum[1] = sum[1].add(BigDecimalUtil.getOrZero(row.getBigDecimal("amount")));
            }
            // New rows are appended to whatever the tab already holds, so running this twice for
            // the same result adds a second set.
            DynamicObjectCollection third = result.getDynamicObjectCollection("convsubmatentryentity");
            sums.forEach((key, sum) -> {
                DynamicObject row = new DynamicObject(result.getDataEntityType().entry("convsubmatentryentity"));
                row.set("subelement", key.get(0));
                row.set("submaterial", key.get(1));
                row.set("qty", sum[0]);
                row.set("amount", sum[1]);
                third.add(row);
            });
            SaveServiceHelper.save(new DynamicObject[]{result});
        }
    }
}
