package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数
 **/
public class SysParamHelper {

    /**
     * Whether the org turned on effect control for the entity in the app (cad_sysparam); off
     * when it set nothing.
     */
    public static Boolean getEnableEffectByOrg(Long orgId, String appId, String entityId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appId);
        filter.and("entitynum", "=", entityId);
        // The flag is part of the filter, so a missing row and a row with the flag off both read
        // as false. The result is never null.
        filter.and("enableeffect", "=", true);
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }
}
