package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料分类标准
 **/
public class MaterialGroupHelper {

    /**
     * The group standards of the entity the org may use (its own and the shared ones), the
     * default standard first; only enabled ones when asked.
     */
    public static List<Long> getGroupStandard(String entityId, Long orgId, Boolean enabledOnly) {
        QFilter filter = new QFilter("entitynum", "=", entityId);
        // Besides the org's own standards, rows with useorg 0 are taken too.
        filter.and("useorg", "in", Arrays.asList(orgId, 0L));
        // A null flag counts as false, so disabled standards are included.
        if (Boolean.TRUE.equals(enabledOnly)) {
            filter.and("enable", "=", true);
        }
        List<Long> standards = new ArrayList<>();
        // The default standard sorts first, then by number, so the first id is the default one
        // when there is one.
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupstandard", "id", filter.toArray(), "isdefault desc,number")) {
            standards.add(row.getLong("id"));
        }
        return standards;
    }
}
