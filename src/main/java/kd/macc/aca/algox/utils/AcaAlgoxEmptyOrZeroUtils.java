package kd.macc.aca.algox.utils;

import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 判空或零
 **/
public class AcaAlgoxEmptyOrZeroUtils {

    /**
     * Null, blank, empty or zero.
     */
    public static boolean isEmpty(Object value) {
        // This only delegates. What counts as empty is the rule of CadEmptyUtils.
        return CadEmptyUtils.isEmpty(value);
    }
}
