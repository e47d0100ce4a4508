package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 后台参数（cad_bgparam：key, value）
 **/
public class CadBgParamUtils {

    /**
     * The value of a background parameter, or the default when it is not set.
     */
    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{new QFilter("key", "=", key)});
        // A row whose value is null also gives the default, just as a missing row does.
        return param == null || param.getString("value") == null ? defaultValue : param.getString("value");
    }

    /**
     * Whether a background parameter is on ("1" or "true"); off when it is not set.
     */
    public static boolean getBgParamBoolean(kd.macc.cad.common.enums.BgParamEnum param) {
        String value = getCadBgParamForString(param.getKey(), "0");
        // "TRUE" in any case counts as on; anything else, blank or "yes" included, counts as off.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
