/*
 * Collects, without repeats, the group standards that the org's sub-element and material mappings
 * refer to.
 */
package kd.macc.aca.business.subelemat;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本子要素与物料对应表
 **/
public class SubElementAndMatBiz {

    /**
     * The material group standards the org's mapping bills already use, in bill order.
     */
    public List<Long> getUsedMatGroupStandard(Long orgId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // Rows with no group standard (id 0) are left out.
        QFilter standardFilter = new QFilter("groupstandard", "!=", 0L);
        List<Long> standards = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("aca_subelementandmat", "groupstandard", new QFilter[]{orgFilter, standardFilter})) {
            // A list check removes repeats while keeping the order in which each standard first
            // appears; e.g. rows 3, 5, 3 give [3, 5].
            if (!standards.contains(row.getLong("groupstandard"))) {
                standards.add(row.getLong("groupstandard"));
            }
        }
        return standards;
    }
}
