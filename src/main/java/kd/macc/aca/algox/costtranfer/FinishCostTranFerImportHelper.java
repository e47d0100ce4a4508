package kd.macc.aca.algox.costtranfer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 完工成本结转单引入：由当期的核算成本记录生成完工成本结转单，金额取当期计算结果的成本
 **/
public class FinishCostTranFerImportHelper {

    /**
     * Replaces the cost account's transfer bills of the period with one per cost record of the
     * org, cost account and period that carries a product, at the cost the period's calculation
     * found for its qty; appends what it did to infoMsg.
     */
    public static void finishCostTranFerImport(Long orgId, Long costaccountId, Long periodId, StringBuilder infoMsg) {
        QFilter oldFilter = new QFilter("costaccount", "=", costaccountId);
        oldFilter.and("period", "=", periodId);
        // The old bills are deleted first, so a rerun replaces them instead of duplicating. The
        // deletion filters only by cost account and period. If no record is found, the old bills
        // are still gone.
        int deleted = DeleteServiceHelper.delete("aca_finishcosttranfer", oldFilter.toArray());

        QFilter recordFilter = new QFilter("calorg", "=", orgId);
        recordFilter.and("costaccount", "=", costaccountId);
        recordFilter.and("period", "=", periodId);
        // Records without a material are left out.
        recordFilter.and("material", "!=", 0L);
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load("cal_costrecord_subentity", "id", recordFilter.toArray())) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("aca_finishcosttranfer");
            // The number is 1-based in load order. For example, the third record of period 5 gives
            // "FCT-5-3".
            bill.set("billno", "FCT-" + periodId + "-" + (bills.size() + 1));
            bill.set("org", orgId);
            bill.set("costaccount", costaccountId);
            bill.set("period", periodId);
            bill.set("sourcecalid", String.valueOf(record.getPkValue()));
            bill.set("material", record.getLong("material"));
            bill.set("qty", record.getBigDecimal("qty"));
            bill.set("amount", calcAmount(orgId, costaccountId, periodId, record.getLong("material"), record.getBigDecimal("qty")));
            bill.set("billstatus", "A");
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        infoMsg.append(String.format(ResManager.loadKDString("引入完成：删除%1$s张原结转单，生成%2$s张完工成本结转单。",
                "FinishCostTranFerImportHelper_0", "macc-aca-algox"), deleted, bills.size()));
    }

    /**
     * The cost of qty of the material, from the period's calculation results of the cost objects
     * that make it, as the unit cost card reads them: the detail amounts over the finalResult qty.
     */
    private static BigDecimal calcAmount(Long orgId, Long costaccountId, Long periodId, long materialId, BigDecimal qty) {
        QFilter resultFilter = new QFilter("org", "=", orgId);
        resultFilter.and("costaccount", "=", costaccountId);
        resultFilter.and("period", "=", periodId);
        resultFilter.and("costobject.material", "=", materialId);
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal calQty = BigDecimal.ZERO;
        // Detail rows add to the amount, finalResult rows add to the qty, and other types are
        // ignored.
        for (DynamicObject row : QueryServiceHelper.query("aca_calcresult", "entryentity.type type,entryentity.pdcurramount amount,"
                + "entryentity.pdcurrqty qty", resultFilter.toArray())) {
            if ("detail".equals(row.getString("type")) && row.getBigDecimal("amount") != null) {
                amount = amount.add(row.getBigDecimal("amount"));
            } else if ("finalResult".equals(row.getString("type")) && row.getBigDecimal("qty") != null) {
                calQty = calQty.add(row.getBigDecimal("qty"));
            }
        }
        // The cost is the detail amount times qty over the finalResult qty, to 2 places. For
        // example, 1000 × 20 / 50 gives 400.00. A zero finalResult qty or a null qty gives 0.
        return calQty.signum() == 0 || qty == null ? BigDecimal.ZERO : amount.multiply(qty).divide(calQty, 2, RoundingMode.HALF_UP);
    }
}
