/*
 * Allocates counted end-of-period WIP material to cost objects. doTerminalWipMatAlloc walks the
 * unallocated rows of the loaded count bills and asks weights which cost objects each row goes to
 * and how heavily. It splits the row's quantity and amount by those weights into new allocation
 * records and marks the row allocated. Allocations and bills are collected in memory and saved
 * together only after all bills are walked, allocations first.
 */
package kd.macc.aca.business.wipcostcheck;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;

/**
 * 期末在产材料盘点的分配：写入 aca_terminalwipmatallco（org, costaccount, period, costcenter, checkbill,
 * checkentry, costobject, material, qty, amount）并标记分配状态
 **/
public class TerminalWipMatAllocService {

    /**
     * Allocates the unallocated rows of the bills (only the given entry rows, when there are
     * any): a row with a cost object all to it, any other row over the cost objects of its cost
     * center whose WIP material stock holds the material, by that stock (the remainder on the
     * last); then marks them allocated. Answers the tip to show.
     */
    public String doTerminalWipMatAlloc(List<Object> billIds, Long orgId, Long costAccountId, Long costCenterId, DynamicObject currPeriod,
            Set<Long> entryIds) {
        int allocated = 0;
        List<String> refused = new ArrayList<>();
        List<DynamicObject> allocations = new ArrayList<>();
        DynamicObject[] bills = BusinessDataServiceHelper.load("aca_terminalwipmatcheck", "id", new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                // && binds tighter than ||: a row is skipped when an entry set is given and lacks
                // it, or when it is already allocated; a null or empty set lets every row through.
                if (entryIds != null && !entryIds.isEmpty() && !entryIds.contains(row.getLong("id"))
                        || TerminalWipMatEnum.ALLOCSTATUS_ALLOC.getValue().equals(row.getString("allocstatus"))) {
                    continue;
                }
                Map<Long, BigDecimal> weights = weights(bill, row);
                // Rows with no cost object to go to stay unallocated and are reported as bill
                // number and sequence, e.g. TW01#3.
                if (weights.isEmpty()) {
                    refused.add(bill.getString("billno") + "#" + row.getInt("seq"));
                    continue;
                }
                // Every weight is positive (one, or a positive WIP quantity), so the total is
                // above zero and the divisions below never divide by zero.
                BigDecimal total = weights.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal qtyLeft = BigDecimalUtil.getOrZero(row.getBigDecimal("qty"));
                BigDecimal amountLeft = BigDecimalUtil.getOrZero(row.getBigDecimal("amount"));
                int i = 0;
                for (Map.Entry<Long, BigDecimal> weight : weights.entrySet()) {
                    // Each share but the last is rounded (qty to 4 places, amount to 2) and the
                    // last takes what is left, so the parts add up exactly; e.g. qty 10 and amount
                    // 100 over three equal weights give 3.3333, 3.3333, 3.3334 and 33.33, 33.33,
                    // 33.34.
                    boolean last = ++i == weights.size();
                    // Shares are taken from the row's original values, not from what is left.
                    BigDecimal qty = last ? qtyLeft : BigDecimalUtil.getOrZero(row.getBigDecimal("qty")).multiply(weight.getValue()).divide(total, 4, RoundingMode.HALF_UP);
                    BigDecimal amount = last ? amountLeft
                            : BigDecimalUtil.getOrZero(row.getBigDecimal("amount")).multiply(weight.getValue()).divide(total, 2, RoundingMode.HALF_UP);
                    qtyLeft = qtyLeft.subtract(qty);
                    amountLeft = amountLeft.subtract(amount);
                    DynamicObject allocation = BusinessDataServiceHelper.newDynamicObject("aca_terminalwipmatallco");
                    allocation.set("org", bill.getLong("org.id"));
                    allocation.set("costaccount", bill.getLong("costaccount.id"));
                    allocation.set("period", bill.getLong("period.id"));
                    allocation.set("costcenter", bill.getLong("costcenter.id"));
                    allocation.set("checkbill", bill.getPkValue());
                    allocation.set("checkentry", row.getPkValue());
                    allocation.set("costobject", weight.getKey());
                    allocation.set("material", row.getLong("material.id"));
                    allocation.set("qty", qty);
                    allocation.set("amount", amount);
                    allocations.add(allocation);
                }
                row.set("allocstatus", TerminalWipMatEnum.ALLOCSTATUS_ALLOC.getValue());
                // Counts allocated rows, not allocation records.
                allocated++;
            }
        }
        SaveServiceHelper.save(allocations.toArray(new DynamicObject[0]));
        // Saving the bills stores the new allocstatus of each split row.
        SaveServiceHelper.save(bills);
        String tips = String.format(ResManager.loadKDString("分配完成：%s行。", "TerminalWipMatAllocService_0", "macc-aca-business"), allocated);
        // The tip always gives the row count, and lists the refused rows, joined by a full-width
        // comma, only when there are any.
        if (!refused.isEmpty()) {
            tips += String.format(ResManager.loadKDString("没有可分配的成本核算对象：%s。", "TerminalWipMatAllocService_1", "macc-aca-business"),
                    String.join("，", refused));
        }
        return tips;
    }

    /** The cost objects a row goes to, with their weights. */
    private static Map<Long, BigDecimal> weights(DynamicObject bill, DynamicObject row) {
        Map<Long, BigDecimal> weights = new LinkedHashMap<>();
        // A row naming its own cost object goes wholly to it with weight one.
        if (row.getLong("costobject.id") != 0L) {
            weights.put(row.getLong("costobject.id"), BigDecimal.ONE);
            return weights;
        }
        QFilter filter = new QFilter("org", "=", bill.getLong("org.id"));
        filter.and("costcenter", "=", bill.getLong("costcenter.id"));
        // Only cost objects of the bill's org and cost center that have a production order entry
        // are candidates.
        filter.and("probill", ">", 0L);
        for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,probill", filter.toArray(), "id")) {
            QFilter stockFilter = new QFilter("orderentryid", "=", costObject.getLong("probill"));
            stockFilter.and("billstatus", "=", "C");
            // Stock rows are matched by that order entry, the status value C and the row's
            // material.
            stockFilter.and("stockentry.materielmasterid", "=", row.getLong("material.id"));
            BigDecimal wipQty = BigDecimal.ZERO;
            for (DynamicObject stock : QueryServiceHelper.query("pom_mftstock", "stockentry.wipqty wipqty", stockFilter.toArray())) {
                wipQty = wipQty.add(BigDecimalUtil.getOrZero(stock.getBigDecimal("wipqty")));
            }
            // Cost objects whose summed WIP quantity for the material is zero or negative get no
            // share; if none is left, the map is empty and the caller refuses the row.
            if (wipQty.signum() > 0) {
                weights.put(costObject.getLong("id"), wipQty);
            }
        }
        return weights;
    }
}
