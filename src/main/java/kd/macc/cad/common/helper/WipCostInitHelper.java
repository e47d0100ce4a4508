package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 在产品成本初始化（aca_wipcostinit）与存货核算余额（cal_balance：costaccount, period, storageorgunit,
 * material, baseqty, entryentity: costelement, costsubelement, actualcost）
 **/
public class WipCostInitHelper {

    /**
     * The bills of the org and cost account: id, billstatus, and probill (the production order
     * entry of their cost object).
     */
    public static DynamicObjectCollection getWipCostInitDyCollection(Long orgId, Long costAccountId) {
        // Only bills matching both the org and the cost account are returned.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        // The production order entry is read through the cost object and comes back under the
        // alias probill.
        return QueryServiceHelper.query("aca_wipcostinit", "id,billstatus,costobject.probill probill", filter.toArray());
    }

    /**
     * The stored bills with these ids, by the production order entry of their cost object.
     */
    public static Map<Long, DynamicObject> getExistWipCostInit(Set<Long> ids) {
        Map<Long, DynamicObject> bills = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("aca_wipcostinit", "id", new QFilter[]{new QFilter("id", "in", ids)})) {
            // Bills that share a production order entry overwrite each other, so only the last one
            // loaded stays in the map.
            bills.put(bill.getLong("costobject.probill"), bill);
        }
        return bills;
    }

    /**
     * The stored costs of the materials in the cost account's period (in the storage orgs, when
     * there are any): material, baseqty and actualcost, by cost element and sub-element
     * (costelement, costsubelement) when itemised.
     */
    public static DataSet getPriceDataSet(Long costAccountId, Long periodId, Set<Long> storageOrgIds, Set<Long> materialIds, boolean isItemised) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        filter.and("material", "in", materialIds);
        // With no storage orgs given, balances of every storage org are taken.
        if (!storageOrgIds.isEmpty()) {
            filter.and("storageorgunit", "in", storageOrgIds);
        }
        DataSet balances = QueryServiceHelper.queryDataSet("WipCostInitHelper", "cal_balance",
                "id,material,baseqty,entryentity.actualcost actualcost,entryentity.costelement costelement,"
                        + "entryentity.costsubelement costsubelement", filter.toArray(), null);
        if (isItemised) {
            // Itemised output keeps one row per cost element entry of a balance.
            return balances.select("material,baseqty,actualcost,costelement,costsubelement");
        }
        // Grouping on id adds up all entry rows of one balance, so entries of 10 and 5 give
        // actualcost 15; id is then dropped, and two balances of one material stay separate rows.
        return balances.groupBy(new String[]{"id", "material", "baseqty"}).sum("actualcost").finish().select("material,baseqty,actualcost");
    }
}
