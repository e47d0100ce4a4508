package kd.macc.cad.common.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 判空
 **/
public class CadEmptyUtils {

    /**
     * Null, blank text, an empty collection, map or array, and the number zero (an empty id) are
     * empty.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Text made only of whitespace counts as empty.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof Number) {
            // Going through BigDecimal makes 0, 0L and 0.00 all empty, since signum ignores scale.
            return new BigDecimal(obj.toString()).signum() == 0;
        }
        // Any other object, such as Boolean false, is never empty.
        return false;
    }
}
