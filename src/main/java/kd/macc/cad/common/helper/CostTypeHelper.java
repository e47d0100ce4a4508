/*
 * Lists an org's cost type ids with one query on cad_costtype, in the order the query returns
 * them. An org with no cost types gets an empty list, not null.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本类型（cad_costtype：org）
 **/
public class CostTypeHelper {

    /**
     * The ids of the cost types of the org.
     */
    public static List<Long> getCostTypeIdsByOrg(Long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject costType : QueryServiceHelper.query("cad_costtype", "id", new QFilter[]{new QFilter("org", "=", orgId)})) {
            ids.add(costType.getLong("id"));
        }
        return ids;
    }
}
