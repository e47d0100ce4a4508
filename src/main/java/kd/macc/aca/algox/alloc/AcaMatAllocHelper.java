/*
 * Turns the period's material usage collection rows into material allocation bills and spreads
 * common usage over cost objects in proportion to their driver values. `toAlloc` calls
 * `buildBills` for each cost account; `buildBills` saves one bill per new usage row and returns
 * them. `toAlloc` then passes each bill without a cost object to `doAlloc`. `doAlloc` queries the
 * nonzero driver values and rebuilds the entry rows with proportional qty and amount. It puts the
 * rounding remainders on the largest row, prices each row and saves. Per-bill results are merged
 * with `AllocResult.union`, so one failing bill marks the whole result failed while the others
 * stay saved.
 */
package kd.macc.aca.algox.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * 材料耗用分配（aca_matalloc）：按分配标准（cad_costdriver）在当期的分配标准值（cad_costdrivervalue：
 * costdriver, period, costcenter, costobject, value）把耗用数量、金额分配到成本核算对象；分配维度 "1"
 * 只取单据成本中心的值。引入时由材料耗用归集（aca_matusecollect）生成单据。
 **/
public class AcaMatAllocHelper {

    /**
     * Allocates the bill by its cost driver and saves it; a bill with no driver values keeps what
     * it had and the result reports the error.
     */
    public static AllocResult doAlloc(DynamicObject bill) {
        // Without an explicit type the bill is marked as allocated automatically.
        return doAlloc(bill, ScaAllocEnum.ALLOCTYPE_AUTO.getValue());
    }

    /**
     * Allocates the stored bills with these ids.
     */
    public static AllocResult doAlloc(Set<Long> ids) {
        return doAlloc(ids, ScaAllocEnum.ALLOCTYPE_AUTO.getValue());
    }

    /**
     * Allocates the stored bills with these ids, marking them with the allocation type.
     */
    public static AllocResult doAlloc(Set<Long> ids, String allocType) {
        // Starts successful and empty, so an empty id set or ids that load nothing give a
        // successful result with no reasons.
        AllocResult result = new AllocResult();
        for (Long id : ids) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "aca_matalloc");
            if (bill != null) {
                // `union` returns a new object each time, so the result must be reassigned rather
                // than kept.
                result = result.union(doAlloc(bill, allocType));
            }
        }
        return result;
    }

    /**
     * Works on the loaded bill in memory and saves it only when allocation succeeds; every failure
     * path returns before the entry rows are touched.
     */
    private static AllocResult doAlloc(DynamicObject bill, String allocType) {
        AllocResult result = new AllocResult();
        String billno = bill.getString("billno");
        DynamicObject driver = bill.getDynamicObject("costdriver");
        // A bill that already names a cost object is direct use, as `buildBills` makes it, so it
        // is refused like one with no driver.
        if (driver == null || bill.getDynamicObject("costobject") != null) {
            return fail(result, billno, ResManager.loadKDString("不是共耗材料或分配标准为空，不能分配。", "AcaMatAllocHelper_0", "macc-aca-algox"));
        }
        QFilter filter = new QFilter("costdriver", "=", driver.getLong("id"));
        filter.and("period", "=", bill.getLong("period.id"));
        // With dimension "1" only the values recorded for the bill's own cost center count;
        // otherwise values of every cost center for that driver and period are taken.
        if ("1".equals(bill.getString("allocdim"))) {
            filter.and("costcenter", "=", bill.getLong("costcenter.id"));
        }
        // Zero values are left out so they never produce a row with nothing in it.
        filter.and("value", "!=", 0);
        // Sorted by cost object, so the rows come out in cost object order and that order decides
        // ties for the largest row.
        DynamicObjectCollection values = QueryServiceHelper.query("cad_costdrivervalue", "costobject,value", filter.toArray(), "costobject");
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject value : values) {
            total = total.add(value.getBigDecimal("value"));
        }
        // A zero or negative total would make the rates meaningless or divide by zero, so such a
        // bill fails like one with no values.
        if (values.isEmpty() || total.signum() <= 0) {
            return fail(result, billno, String.format(ResManager.loadKDString("分配标准“%s”没有对应的分配标准值。", "AcaMatAllocHelper_1",
                    "macc-aca-algox"), driver.getString("name")));
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        // Without a currency both amount and price round to 2 decimals; without a unit on the
        // material, qty rounds to whole numbers.
        int amtPrecision = currency == null ? 2 : currency.getInt("amtprecision");
        int pricePrecision = currency == null ? 2 : currency.getInt("priceprecision");
        DynamicObject material = bill.getDynamicObject("material");
        DynamicObject unit = material == null ? null : material.getDynamicObject("baseunit");
        int qtyPrecision = unit == null ? 0 : unit.getInt("precision");
        // When the returned map has no entry for the material, `subEle` is null and the rows get
        // no element; otherwise its first two entries go to element and sub-element.
        Long[] subEle = material == null ? null
                : ElementHelper.getDefSubEles(bill.getLong("org.id"), Collections.singleton(material.getLong("id"))).get(material.getLong("id"));
        // Missing usage counts as zero, so every row then gets zero qty and amount and price 0.
        BigDecimal useQty = bill.getBigDecimal("useqty") == null ? BigDecimal.ZERO : bill.getBigDecimal("useqty");
        BigDecimal useAmount = bill.getBigDecimal("useamount") == null ? BigDecimal.ZERO : bill.getBigDecimal("useamount");

        // Each cost object gets its value's share; the rounding remainder goes to the largest row (the last of equal ones).
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // Any earlier rows, including hand-edited ones, are dropped, so allocating again replaces
        // rather than adds.
        entries.clear();
        BigDecimal qtyLeft = useQty;
        BigDecimal amountLeft = useAmount;
        DynamicObject largest = null;
        for (DynamicObject value : values) {
            // The rate is kept to 12 decimals. With values 1, 1, 1 and amount 100 at 2 decimals,
            // each row gets 33.33 and the 0.01 left over goes to the last row, making it 33.34.
            BigDecimal rate = value.getBigDecimal("value").divide(total, 12, RoundingMode.HALF_UP);
            DynamicObject row = entries.addNew();
            // Set after `addNew`, so `seq` is the row's 1-based position.
            row.set("seq", entries.size());
            row.set("costobejctentry_id", value.getLong("costobject"));
            // Read back through the reference just set by id; when it does not resolve, the
            // material and auxiliary property stay empty.
            DynamicObject costObject = row.getDynamicObject("costobejctentry");
            row.set("costobjectmat", costObject == null ? null : costObject.get("material"));
            row.set("costobjectauxpty", costObject == null ? null : costObject.get("auxpty"));
            row.set("allocvalue", value.getBigDecimal("value"));
            row.set("qty", useQty.multiply(rate).setScale(qtyPrecision, RoundingMode.HALF_UP));
            row.set("amount", useAmount.multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP));
            if (subEle != null) {
                row.set("elemententry_id", subEle[0]);
                row.set("subelemententry_id", subEle[1]);
            }
            // What remains after each row's rounded share, later added to the largest row so the
            // rows sum exactly to the usage.
            qtyLeft = qtyLeft.subtract(row.getBigDecimal("qty"));
            amountLeft = amountLeft.subtract(row.getBigDecimal("amount"));
            // Using <= makes the later of equal values win; with values 5, 3, 5 the third row
            // takes the remainder.
            if (largest == null || largest.getBigDecimal("allocvalue").compareTo(value.getBigDecimal("value")) <= 0) {
                largest = row;
            }
        }
        // `largest` cannot be null because empty values failed above. The remainder can be
        // negative: amount 0.05 over values 1, 1 gives 0.03 twice, so -0.01 goes to the second
        // row, which ends at 0.02.
        largest.set("qty", largest.getBigDecimal("qty").add(qtyLeft));
        largest.set("amount", largest.getBigDecimal("amount").add(amountLeft));
        for (DynamicObject row : entries) {
            BigDecimal qty = row.getBigDecimal("qty");
            // Price is amount over the final qty at price precision; a row whose qty rounded to
            // zero gets price 0 instead of a division by zero.
            row.set("price", qty.signum() == 0 ? BigDecimal.ZERO : row.getBigDecimal("amount").divide(qty, pricePrecision, RoundingMode.HALF_UP));
        }
        bill.set("alloctype", allocType);
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        bill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
        bill.set("allocatedate", new Date());
        bill.set("alloctor_id", RequestContext.get().getCurrUserId());
        // Saved only here, so a failed bill keeps its previous rows and status in storage.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Every successful bill uses the same key, so merged results hold a single success message
        // while failures stay keyed by bill number.
        result.getReasonMap().put("success", ResManager.loadKDString("分配成功。", "AcaMatAllocHelper_2", "macc-aca-algox"));
        return result;
    }

    /**
     * Marks the result failed and in error, keyed by bill number; a second failure with the same
     * bill number overwrites the first reason.
     */
    private static AllocResult fail(AllocResult result, String billno, String reason) {
        result.setSuccess(false);
        result.setReportContainError(true);
        result.getReasonMap().put(billno, reason);
        return result;
    }

    /**
     * Clears the standard amounts (the sub-entries of each row) of the stored bills, so that they
     * are taken again by allocation object.
     */
    public static void setMatAllocStdNull(Set<Long> ids) {
        // Ids that load nothing are skipped; each bill is saved on its own, so a failure partway
        // leaves the earlier bills already cleared.
        for (Long id : ids) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "aca_matalloc");
            if (bill == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                // Only the sub-entries are emptied; the rows themselves and their allocated qty
                // and amount stay.
                row.getDynamicObjectCollection("subentryentity").clear();
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    /**
     * Whether a return (rework) item may be allocated to cost objects of its own material: the
     * background parameter "reworkAllocSelf".
     */
    public static boolean getIsReworkAllocSelf() {
        // Defaults to "0", so only an explicit "1" turns it on.
        return "1".equals(CadBgParamUtils.getCadBgParamForString("reworkAllocSelf", "0"));
    }

    /**
     * Imports the material usage of each cost account's current period (maps of org, costaccountId,
     * currencyId, currentperiodId, appnum) as bills and allocates the common ones; with a
     * production org, only its usage.
     */
    public static AllocResult toAlloc(List<Map<String, Object>> costAccounts, String progressId, Long manuOrgId) {
        // `count` counts every newly built bill, direct or common, while only common bills go
        // through allocation.
        AllocResult result = new AllocResult();
        int count = 0;
        for (Map<String, Object> costAccount : costAccounts) {
            // `buildBills` has already saved each bill, so direct ones are stored as allocated
            // before this loop looks at them.
            for (DynamicObject bill : buildBills(costAccount, manuOrgId)) {
                count++;
                // Direct bills carry a cost object and were completed in `buildBills`, so only
                // common ones are allocated here.
                if (bill.getDynamicObject("costobject") == null) {
                    result = result.union(doAlloc(bill));
                }
            }
        }
        // Zero means no usage row lacked a bill, including the case where every row was imported
        // earlier.
        if (count == 0) {
            result.setSuccess(false);
            result.getReasonMap().put("false", ResManager.loadKDString("没有可引入的材料耗用数据。", "AcaMatAllocHelper_3", "macc-aca-algox"));
        } else if (result.isSuccess()) {
            // Replaces the per-bill success message with one giving the number of bills built.
            result.getReasonMap().put("success", String.format(ResManager.loadKDString("引入并分配成功，共%s张单据。", "AcaMatAllocHelper_4",
                    "macc-aca-algox"), count));
        }
        return result;
    }

    /**
     * Makes and saves a bill for each row of the material usage collection of the cost account's
     * current period that has none yet: a row with a cost object is direct use and allocated to
     * it; the others are common use with the app's default cost driver.
     */
    public static List<DynamicObject> buildBills(Map<String, Object> costAccount, Long manuOrgId) {
        QFilter filter = new QFilter("org", "=", costAccount.get("org"));
        filter.and("costaccount", "=", costAccount.get("costaccountId"));
        filter.and("period", "=", costAccount.get("currentperiodId"));
        // A null or zero production org means usage of every production org is taken.
        if (manuOrgId != null && manuOrgId != 0L) {
            filter.and("manuorg", "=", manuOrgId);
        }
        // The app's default driver, shared by every common bill built here; when there is none the
        // bills get no driver and `doAlloc` then refuses them.
        DynamicObject driver = QueryServiceHelper.queryOne("cad_costdriver", "id", new QFilter[]{new QFilter("isdefault", "=", true),
                new QFilter("appnum", "=", costAccount.get("appnum"))});
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject collect : BusinessDataServiceHelper.load("aca_matusecollect", "id", filter.toArray())) {
            for (DynamicObject row : collect.getDynamicObjectCollection("entryentity")) {
                // A usage row already linked to an allocation bill is skipped, so importing again
                // does not duplicate bills.
                if (QueryServiceHelper.exists("aca_matalloc", new QFilter[]{new QFilter("matcollect", "=", row.getLong("id"))})) {
                    continue;
                }
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("aca_matalloc");
                // Collection bill number plus row sequence, so row 3 of a collection gives "<its
                // bill number>-3".
                bill.set("billno", collect.getString("billno") + "-" + row.getInt("seq"));
                bill.set("org_id", costAccount.get("org"));
                bill.set("costaccount_id", costAccount.get("costaccountId"));
                bill.set("period_id", costAccount.get("currentperiodId"));
                bill.set("currency_id", costAccount.get("currencyId"));
                bill.set("appnum", costAccount.get("appnum"));
                bill.set("costcenter", collect.get("costcenter"));
                bill.set("manuorg", collect.get("manuorg"));
                bill.set("sourcebillid", collect.get("sourcebillid"));
                bill.set("matcollect", row.getLong("id"));
                bill.set("material", row.get("material"));
                bill.set("baseunit", row.getDynamicObject("material") == null ? null : row.getDynamicObject("material").get("baseunit"));
                bill.set("useqty", row.getBigDecimal("qty"));
                bill.set("useamount", row.getBigDecimal("amount"));
                bill.set("isreturnitem", false);
                DynamicObject costObject = row.getDynamicObject("costobject");
                // Direct use: one row with the full qty and amount, marked allocated, and no
                // driver.
                if (costObject != null) {
                    bill.set("costobject", costObject);
                    bill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
                    bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                    DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
                    entry.set("seq", 1);
                    entry.set("costobejctentry", costObject);
                    entry.set("qty", row.getBigDecimal("qty"));
                    entry.set("amount", row.getBigDecimal("amount"));
                } else {
                    // Common use: dimension "1" so allocation later takes only driver values of
                    // this bill's cost center.
                    bill.set("costdriver_id", driver == null ? null : driver.getLong("id"));
                    bill.set("allocdim", "1");
                    bill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
                    bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_NOTALLOC.getValue());
                }
                // Each bill is saved as soon as it is built, so a failure later in the loop leaves
                // the earlier bills stored.
                SaveServiceHelper.save(new DynamicObject[]{bill});
                bills.add(bill);
            }
        }
        return bills;
    }
}
