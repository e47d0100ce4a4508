package kd.macc.cad.business.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本核算对象引入服务（macc/cad costObjectService）：由生产工单（pom_mftorder：billno,
 * treeentryentity: material, costcenter）生成成本核算对象
 **/
public class CostObjectService {

    /**
     * Makes a cost object (product type C, audited, effective) for each production order entry of
     * the cost centers that has none yet, with the biz type of the org's cost object rule for its
     * cost center; entries of cost centers without a rule are left out. Answers the count made.
     */
    public Map<String, String> importCostObject(Object billIds, Object entryIds, Object orgId, List<Object> costCenterIds,
            List<Long> manuOrgIds, String appNum, String progressId) {
        // orgId may be any object whose text is a number, for example "123" or 123L.
        Long org = Long.valueOf(String.valueOf(orgId));
        int count = 0;
        for (DynamicObject order : QueryServiceHelper.query("pom_mftorder",
                "billno,treeentryentity.id entryid,treeentryentity.material material,treeentryentity.costcenter costcenter",
                new QFilter[]{new QFilter("treeentryentity.costcenter", "in", costCenterIds)})) {
            // An entry that a cost object already references through probill is skipped, so
            // running the import again makes no duplicates.
            if (QueryServiceHelper.exists("cad_costobject", new QFilter[]{new QFilter("probill", "=", order.getLong("entryid"))})) {
                continue;
            }
            QFilter ruleFilter = new QFilter("accountorg", "=", org);
            ruleFilter.and("costcenter", "=", order.getLong("costcenter"));
            // Only rules in status C are used here.
            ruleFilter.and("status", "=", "C");
            DynamicObject rule = QueryServiceHelper.queryOne("cad_costobjectrule", "biztype", ruleFilter.toArray());
            if (rule == null) {
                continue;
            }
            DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
            costObject.set("name", order.getString("billno"));
            costObject.set("srcbillnumber", order.getString("billno"));
            costObject.set("org", org);
            costObject.set("costcenter", order.getLong("costcenter"));
            costObject.set("material", order.getLong("material"));
            costObject.set("probill", order.getLong("entryid"));
            // Every object made here is product type C, audited (billstatus C), bizstatus A and
            // not outsourced.
            costObject.set("producttype", "C");
            costObject.set("biztype", rule.getString("biztype"));
            costObject.set("billstatus", "C");
            costObject.set("bizstatus", "A");
            costObject.set("isoutsource", false);
            costObject.set("appnum", appNum);
            // Each object is saved on its own inside the loop, so objects saved before a failing
            // save stay saved.
            SaveServiceHelper.save(new DynamicObject[]{costObject});
            count++;
        }
        Map<String, String> result = new HashMap<>();
        // The count goes back as text under "success", and is "0" when nothing was made.
        result.put("success", String.valueOf(count));
        return result;
    }
}
