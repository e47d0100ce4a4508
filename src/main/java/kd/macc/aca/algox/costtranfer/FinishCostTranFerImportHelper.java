package kd.macc.aca.algox.costtranfer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 完工成本结转单引入：由当期的核算成本记录生成完工成本结转单
 **/
public class FinishCostTranFerImportHelper {

    /**
     * Replaces the cost account's transfer bills of the period with one per cost record of the
     * org, cost account and period that carries a product; appends what it did to infoMsg.
     */
    public static void finishCostTranFerImport(Long orgId, Long costaccountId, Long periodId, StringBuilder infoMsg) {
        QFilter oldFilter = new QFilter("costaccount", "=", costaccountId);
        oldFilter.and("period", "=", periodId);
        int deleted = DeleteServiceHelper.delete("aca_finishcosttranfer", oldFilter.toArray());

        QFilter recordFilter = new QFilter("calorg", "=", orgId);
        recordFilter.and("costaccount", "=", costaccountId);
        recordFilter.and("period", "=", periodId);
        recordFilter.and("material", "!=", 0L);
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load("cal_costrecord_subentity", "id", recordFilter.toArray())) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("aca_finishcosttranfer");
            bill.set("billno", "FCT-" + periodId + "-" + (bills.size() + 1));
            bill.set("org", orgId);
            bill.set("costaccount", costaccountId);
            bill.set("period", periodId);
            bill.set("sourcecalid", String.valueOf(record.getPkValue()));
            bill.set("material", record.getLong("material"));
            bill.set("qty", record.getBigDecimal("qty"));
            bill.set("amount", record.getBigDecimal("amount"));
            bill.set("billstatus", "A");
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        infoMsg.append(String.format(ResManager.loadKDString("引入完成：删除%1$s张原结转单，生成%2$s张完工成本结转单。",
                "FinishCostTranFerImportHelper_0", "macc-aca-algox"), deleted, bills.size()));
    }
}
