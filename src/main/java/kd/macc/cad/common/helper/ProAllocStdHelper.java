package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 在产品分配标准
 **/
public class ProAllocStdHelper {

    /**
     * The numbers of the other effective bills of the entity that use the cost account, joined
     * by "，"; empty when there are none.
     */
    public static String checkExistProAllocStd(Object costAccountId, Object pkValue, String entityId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        // A bill not yet saved has no pk. 0 keeps the "!=" condition usable, so every matching
        // bill counts.
        filter.and("id", "!=", pkValue == null ? 0L : pkValue);
        filter.and("effectstatus", "=", "1");
        List<String> billNos = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query(entityId, "billno", filter.toArray())) {
            billNos.add(bill.getString("billno"));
        }
        // Joined with the full-width comma. An empty string means no other effective bill uses the
        // account.
        return String.join("，", billNos);
    }
}
