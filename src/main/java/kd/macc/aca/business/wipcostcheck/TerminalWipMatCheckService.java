/*
 * Imports end-of-period WIP material counts. importDataByHand finds the period ending on the given
 * date and, when asked, deletes that period's counts and allocations. It then reads the WIP stock
 * rows of each matching cost object and adds one count row per stock row to a bill kept per cost
 * center, which newBill creates the first time that cost center is met. All bills are saved
 * together at the end, and the answer is a tip with bill and row counts.
 */
package kd.macc.aca.business.wipcostcheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;
import kd.macc.cad.common.helper.CalcRptHelper;

/**
 * 期末在产材料盘点（aca_terminalwipmatcheck）的系统引入：取生产工单在产材料（pom_mftstock：orderentryid,
 * stockentry: materielmasterid, materialunitid, wipqty）
 **/
public class TerminalWipMatCheckService {

    /**
     * Makes the counts of the period ending on the date from the WIP material stock of the org's
     * cost objects (of the cost center, when given): one bill per cost center, one row per stock
     * row; with clear, the period's counts and their allocations are deleted first. Answers the
     * tip to show.
     */
    public String importDataByHand(Long orgId, Long costAccountId, Date periodEndDate, Long costCenterId, boolean clear) {
        // Adjustment periods are excluded, so the date picks the ordinary period ending on it.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,number",
                new QFilter[]{new QFilter("enddate", "=", periodEndDate), new QFilter("isadjustperiod", "=", false)});
        if (period == null) {
            return ResManager.loadKDString("没有找到当前期间。", "TerminalWipMatCheckService_0", "macc-aca-business");
        }
        QFilter scope = new QFilter("org", "=", orgId);
        scope.and("costaccount", "=", costAccountId);
        scope.and("period", "=", period.getLong("id"));
        // The cost center narrows both the deletion scope and the cost objects read.
        if (costCenterId != null) {
            scope.and("costcenter", "=", costCenterId);
        }
        // Without clear, earlier bills of the period stay and the import adds new ones beside
        // them.
        if (clear) {
            DeleteServiceHelper.delete("aca_terminalwipmatcheck", scope.toArray());
            DeleteServiceHelper.delete("aca_terminalwipmatallco", scope.toArray());
        }
        QFilter costObjectFilter = new QFilter("org", "=", orgId);
        costObjectFilter.and("producttype", "=", "C");
        // Only cost objects of product type C that have a production order entry are read, since
        // their stock is found through that entry.
        costObjectFilter.and("probill", ">", 0L);
        if (costCenterId != null) {
            costObjectFilter.and("costcenter", "=", costCenterId);
        }
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        int rows = 0;
        for (DynamicObject costObject : BusinessDataServiceHelper.load("cad_costobject", "id", costObjectFilter.toArray())) {
            DynamicObjectCollection stock = QueryServiceHelper.query("pom_mftstock",
                    "stockentry.materielmasterid material,stockentry.materialunitid unit,stockentry.wipqty wipqty",
                    new QFilter[]{new QFilter("orderentryid", "=", costObject.getLong("probill")), new QFilter("billstatus", "=", "C")});
            for (DynamicObject stockRow : stock) {
                // Empty or zero WIP quantities are skipped; negative ones are kept.
                if (stockRow.getBigDecimal("wipqty") == null || stockRow.getBigDecimal("wipqty").signum() == 0) {
                    continue;
                }
                // A bill exists only for cost centers that yield at least one row.
                DynamicObject bill = bills.computeIfAbsent(costObject.getLong("costcenter.id"), cc -> newBill(orgId, costAccountId, period,
                        periodEndDate, cc));
                DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
                // The sequence is the entry count after adding, so rows run 1, 2, 3 within each
                // bill.
                row.set("seq", bill.getDynamicObjectCollection("entryentity").size());
                row.set("costobject", costObject.getPkValue());
                row.set("costmaterial", costObject.getLong("material.id"));
                row.set("costauxpty", costObject.getLong("auxpty.id"));
                row.set("material", stockRow.getLong("material"));
                row.set("unit", stockRow.getLong("unit"));
                // Only the quantity is filled; the row gets no amount here.
                row.set("qty", stockRow.getBigDecimal("wipqty"));
                row.set("source", TerminalWipMatEnum.SOURCE_IMPORT.getValue());
                row.set("allocstatus", TerminalWipMatEnum.ALLOCSTATUS_UNALLOC.getValue());
                rows++;
            }
        }
        // Nothing is saved then, but any deletes done by clear have already run.
        if (bills.isEmpty()) {
            return ResManager.loadKDString("没有可引入的在产材料数据。", "TerminalWipMatCheckService_1", "macc-aca-business");
        }
        SaveServiceHelper.save(new ArrayList<>(bills.values()).toArray(new DynamicObject[0]));
        // E.g. two bills with 15 rows in all give a tip with 2 and 15.
        return String.format(ResManager.loadKDString("引入成功：盘点单%1$s张，%2$s行。", "TerminalWipMatCheckService_2", "macc-aca-business"),
                bills.size(), rows);
    }

    private static DynamicObject newBill(Long orgId, Long costAccountId, DynamicObject period, Date bookDate, Long costCenterId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("aca_terminalwipmatcheck");
        // The bill number joins the period number and the cost center id, e.g. P05 and 12 give
        // P05-12.
        bill.set("billno", period.getString("number") + "-" + costCenterId);
        bill.set("org", orgId);
        bill.set("costaccount", costAccountId);
        bill.set("period", period.getLong("id"));
        bill.set("bookdate", bookDate);
        bill.set("costcenter", costCenterId);
        // The currency is taken from the cost account through CalcRptHelper.
        bill.set("currency", CalcRptHelper.getCurrency(BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount")));
        bill.set("billstatus", "A");
        return bill;
    }
}
