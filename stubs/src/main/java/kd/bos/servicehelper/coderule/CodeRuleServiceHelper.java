// Stand-in for the host platform: bill numbers from a plain code rule (bos_coderule: entity, prefix):
// the prefix and the next sequence number of the entity's bills that carry it, past the last one issued.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Store;

public class CodeRuleServiceHelper {
    public static synchronized String getNumber(String entity, DynamicObject obj, String orgId) {
        DynamicObject rule = QueryServiceHelper.queryOne("bos_coderule", "id", new QFilter[]{new QFilter("entity", "=", entity)});
        if (rule == null) {
            throw new KDBizException("no code rule for " + entity);
        }
        rule = Store.get().loadSingle("bos_coderule", rule.get("id"));
        String prefix = rule.getString("prefix");
        int count = QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("billno", "like", prefix + "%")}).size();
        rule.set("issued", Math.max(count, rule.getInt("issued")) + 1);
        Store.get().put(rule);
        return prefix + String.format("%04d", rule.getInt("issued"));
    }
}
