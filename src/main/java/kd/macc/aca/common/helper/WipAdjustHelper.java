/*
 * Supports WIP cost adjustment bills in three ways: it spreads a bill's adjustment amount over its
 * sub-items, it checks for another bill on the same cost object, and it gathers a cost object's
 * calculated ending WIP as the starting figures for a bill. getCostObjectRelInfo reads the
 * calculation result of the bill's period (END) or of the previous period (START). For START it
 * also adds that period's END adjustment bills with billstatus "C", keyed like the result rows so
 * the two line up. Detail and sub-material rows are grouped by sub-element and outsourcing type,
 * and getOrZero is the null-to-zero conversion used throughout.
 */
package kd.macc.aca.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 在产品成本调整单（aca_wipadjustbill）：期末值取成本核算对象的计算结果（aca_calcresult：finalResult 行的
 * pdendqty，detail 行按子要素的 pdendamount，submatentryentity 的子物料数量、金额）
 **/
public class WipAdjustHelper {

    /**
     * Data-source tag put on sub-items built here from the calculation result.
     */
    private static final String SYS_IMPORT = "sysImport";

    /**
     * The value as a BigDecimal; 0 for null.
     */
    public static BigDecimal getOrZero(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Other types go through toString, so a value whose text is not numeric throws
        // NumberFormatException; Integer 5 becomes 5.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * Spreads the adjustment over the sub-items by their WIP amounts (equally when these add up to
     * 0), rounded to the precision with the remainder on the largest share; items whose
     * adjustments already add up to it stay as entered. Each gets its after-adjust amount.
     */
    public static void calcAdjustSubItemAmt(List<WipAdjustSubItem> subItems, BigDecimal adjustAmt, int precision) {
        if (subItems == null || subItems.isEmpty()) {
            return;
        }
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal entered = BigDecimal.ZERO;
        for (WipAdjustSubItem item : subItems) {
            total = total.add(item.getSwipamt());
            entered = entered.add(getOrZero(item.getSadjustamt()));
        }
        // compareTo treats 10 and 10.00 as equal. When the entered adjustments already add up to
        // the total, they are kept and only the after-adjust amounts are derived.
        if (entered.compareTo(adjustAmt) == 0) {
            subItems.forEach(WipAdjustSubItem::calcAfterAdjustAmt);
            return;
        }
        BigDecimal left = adjustAmt;
        WipAdjustSubItem largest = null;
        BigDecimal largestRate = null;
        for (WipAdjustSubItem item : subItems) {
            // Rates carry 10 decimals. With a zero WIP total each item gets 1/n; for 3 items that
            // is 0.3333333333.
            BigDecimal rate = total.signum() == 0 ? BigDecimal.ONE.divide(new BigDecimal(subItems.size()), 10, RoundingMode.HALF_UP)
                    : item.getSwipamt().divide(total, 10, RoundingMode.HALF_UP);
            // Example: WIP amounts 1, 1 and 1, adjustment 100, precision 2. Each rate is
            // 0.3333333333, each share rounds to 33.33, and 0.01 is left over.
            item.setSadjustamt(adjustAmt.multiply(rate).setScale(precision, RoundingMode.HALF_UP));
            left = left.subtract(item.getSadjustamt());
            // The strict comparison means that on equal rates the first item stays the largest.
            if (largestRate == null || rate.compareTo(largestRate) > 0) {
                largest = item;
                largestRate = rate;
            }
        }
        // Adding the leftover makes the shares sum exactly to adjustAmt; in the example the first
        // item becomes 33.34. largest is set because the list is non-empty.
        largest.setSadjustamt(largest.getSadjustamt().add(left));
        subItems.forEach(WipAdjustSubItem::calcAfterAdjustAmt);
    }

    /**
     * Whether another bill of the adjust type, org, cost center, cost account and period already
     * adjusts the cost object.
     */
    public static boolean isExistCostObject(String adjustType, Long orgId, Long costCenterId, Long costAccountId, Long periodId, Long costObjectId,
            String billNo) {
        QFilter filter = new QFilter("adjusttype", "=", adjustType);
        filter.and("org", "=", orgId);
        filter.and("costcenter", "=", costCenterId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        filter.and("costobject", "=", costObjectId);
        // A given bill number excludes that bill itself, so saving an existing bill again is not
        // counted as a clash; a null or empty number checks against all bills.
        if (billNo != null && !billNo.isEmpty()) {
            filter.and("billno", "!=", billNo);
        }
        return QueryServiceHelper.exists("aca_wipadjustbill", filter.toArray());
    }

    /**
     * The WIP of the cost object for the bill: for an END bill the calculation result of its
     * period, for a START bill that of the period before with the audited END adjustments of that
     * period (endadjqty, endadjamt). Keys: pdendqty, endadjqty; detailInfo (element, subelement,
     * outsourcetype, pdendamount, endadjamt per sub-element); subMap (the sub-material rows by
     * "subelement@outsourcetype": submaterial, submatversion, subauxpty, calckeycol, subelement,
     * baseunit, pdendqty, endadjqty, pdendamount, endadjamt and, itemised, subitemjson); and
     * subelementSet and subSubelementSet, the keys of those rows. Empty without a result.
     */
    public static Map<String, Object> getCostObjectRelInfo(Long costObjectId, DynamicObject bill, String adjustType, boolean isItemised) {
        Map<String, Object> info = new HashMap<>();
        // Any type other than END, ignoring case, is handled as START.
        boolean isEnd = "END".equalsIgnoreCase(adjustType);
        long periodId = bill.getLong("period.id");
        if (!isEnd) {
            DynamicObject previous = PeriodHelper.getPreviousPeriod(periodId);
            // Without a previous period, period 0 is queried.
            periodId = previous == null ? 0L : previous.getLong("id");
        }
        QFilter filter = new QFilter("costobject", "=", costObjectId);
        filter.and("costaccount", "=", bill.getLong("costaccount.id"));
        filter.and("period", "=", periodId);
        DynamicObject result = BusinessDataServiceHelper.loadSingle("aca_calcresult", "id", filter.toArray());
        // Without a result the map is empty and has none of the keys listed above, so callers must
        // check for that.
        if (result == null) {
            return info;
        }
        // The END adjustments of the period the START bill continues from.
        BigDecimal endAdjQty = BigDecimal.ZERO;
        Map<String, BigDecimal> endAdjAmt = new HashMap<>();
        Map<String, BigDecimal[]> subEndAdj = new HashMap<>();
        if (!isEnd) {
            QFilter adjFilter = new QFilter("adjusttype", "=", "END");
            adjFilter.and("costobject", "=", costObjectId);
            adjFilter.and("costaccount", "=", bill.getLong("costaccount.id"));
            adjFilter.and("period", "=", periodId);
            adjFilter.and("billstatus", "=", "C");
            // Quantities and amounts are summed across every matching END bill of that period.
            for (DynamicObject adjust : BusinessDataServiceHelper.load("aca_wipadjustbill", "id", adjFilter.toArray())) {
                endAdjQty = endAdjQty.add(getOrZero(adjust.get("adjustqty")));
                for (DynamicObject entry : adjust.getDynamicObjectCollection("entryentity")) {
                    // This key uses the same sub-element@outsourcetype format as the detail rows
                    // below, so each detail can pick up its END adjustment amount.
                    String key = entry.getLong("subelement.id") + "@" + entry.getString("outsourcetype");
                    endAdjAmt.merge(key, getOrZero(entry.get("adjustamt")), BigDecimal::add);
                    for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                        // Sub-material adjustments are keyed by sub-element and material; slot 0
                        // sums quantity and slot 1 sums amount across bills.
                        String subKey = entry.getLong("subelement.id") + "@" + sub.getLong("submaterial.id");
                        subEndAdj.merge(subKey, new BigDecimal[]{getOrZero(sub.get("submatadjqty")), getOrZero(sub.get("submatadjamt"))},
                                (a, b) -> new BigDecimal[]{a[0].add(b[0]), a[1].add(b[1])});
                    }
                }
            }
        }
        BigDecimal pdEndQty = BigDecimal.ZERO;
        Map<String, Map<String, Object>> details = new LinkedHashMap<>();
        for (DynamicObject row : result.getDynamicObjectCollection("entryentity")) {
            if ("finalResult".equals(row.getString("type"))) {
                // The quantities of several finalResult rows are added together.
                pdEndQty = pdEndQty.add(getOrZero(row.get("pdendqty")));
            } else if ("detail".equals(row.getString("type"))) {
                String key = row.getLong("subelement.id") + "@" + row.getString("outsourcetype");
                // The first row with a key sets element, sub-element, type and END adjustment;
                // later rows only add to pdendamount. Example: two rows for sub-element 5 and type
                // X with 30 and 20 give 50. The LinkedHashMap keeps first-seen order for
                // detailInfo.
                Map<String, Object> detail = details.computeIfAbsent(key, k -> {
                    Map<String, Object> d = new HashMap<>();
                    d.put("element", row.getLong("element.id"));
                    d.put("subelement", row.getLong("subelement.id"));
                    d.put("outsourcetype", row.getString("outsourcetype"));
                    d.put("pdendamount", BigDecimal.ZERO);
                    d.put("endadjamt", endAdjAmt.getOrDefault(k, BigDecimal.ZERO));
                    return d;
                });
                detail.put("pdendamount", getOrZero(detail.get("pdendamount")).add(getOrZero(row.get("pdendamount"))));
            }
        }
        Map<String, List<Map<String, Object>>> subMap = new HashMap<>();
        Set<String> subSubelementSet = new HashSet<>();
        for (DynamicObject row : result.getDynamicObjectCollection("submatentryentity")) {
            Map<String, Object> sub = new HashMap<>();
            long subelementId = row.getLong("subelement.id");
            long materialId = row.getLong("submaterial.id");
            DynamicObject material = row.getDynamicObject("submaterial");
            // A sub-material with no END adjustment gets zero quantity and zero amount.
            BigDecimal[] adj = subEndAdj.getOrDefault(subelementId + "@" + materialId, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            sub.put("submaterial", materialId);
            sub.put("submatversion", null);
            sub.put("subauxpty", null);
            sub.put("calckeycol", null);
            sub.put("subelement", subelementId);
            sub.put("baseunit", material == null ? null : material.getLong("baseunit.id"));
            sub.put("pdendqty", getOrZero(row.get("qty")));
            sub.put("endadjqty", adj[0]);
            sub.put("pdendamount", getOrZero(row.get("amount")));
            sub.put("endadjamt", adj[1]);
            if (isItemised) {
                WipAdjustSubItem item = new WipAdjustSubItem();
                // The element comes from the first detail row with the same sub-element, or is
                // null if there is none.
                item.setSelement(details.values().stream().filter(d -> Long.valueOf(subelementId).equals(d.get("subelement")))
                        .map(d -> (Long) d.get("element")).findFirst().orElse(null));
                item.setSsubelement(subelementId);
                // For START the WIP amount includes the previous period's END adjustment amount.
                // The adjustment is zero, so the after-adjust amount equals the WIP amount.
                item.setSwipamt(isEnd ? getOrZero(row.get("amount")) : getOrZero(row.get("amount")).add(adj[1]));
                item.setDatatype(SYS_IMPORT);
                item.calcAfterAdjustAmt();
                List<WipAdjustSubItem> items = new ArrayList<>();
                items.add(item);
                // Each sub-material row gets a JSON array holding just this one item.
                sub.put("subitemjson", JSON.toJSONString(items));
            }
            // keyed by the outsourcing type of the sub-element's detail, as the plug-in reads them
            String outsourceType = details.values().stream().filter(d -> Long.valueOf(subelementId).equals(d.get("subelement")))
                    .map(d -> String.valueOf(d.get("outsourcetype"))).findFirst().orElse(null);
            // A sub-element with no detail row gives outsourceType null, so the key becomes, for
            // example, "5@null".
            String key = subelementId + "@" + outsourceType;
            subMap.computeIfAbsent(key, k -> new ArrayList<>()).add(sub);
            // Example: sub-element 5, material 9 and type X give "5@9@0@0@X".
            subSubelementSet.add(String.format("%s@%s@%s@%s@%s", subelementId, materialId, 0L, 0L, outsourceType));
        }
        info.put("pdendqty", pdEndQty);
        info.put("endadjqty", endAdjQty);
        info.put("detailInfo", new ArrayList<>(details.values()));
        info.put("subMap", subMap);
        // These are the detail keys, in sub-element@outsourcetype form.
        info.put("subelementSet", new HashSet<>(details.keySet()));
        info.put("subSubelementSet", subSubelementSet);
        return info;
    }

    /**
     * The org's cost accounts that finished their initialisation (costaccountid).
     */
    public static DynamicObjectCollection getCostAccount(Long orgId, String appId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("entry.isenabled", "=", true);
        filter.and("entry.isinit", "=", true);
        // Returns one row per matching entry, with the cost account id labelled costaccountid.
        return QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount costaccountid", filter.toArray());
    }
}
