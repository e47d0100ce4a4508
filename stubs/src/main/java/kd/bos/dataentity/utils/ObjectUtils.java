// Stand-in for the host platform: object checks: null, empty text and empty collections are empty.
package kd.bos.dataentity.utils;

import java.util.Collection;

public class ObjectUtils {
    public static boolean isEmpty(Object obj) {
        return obj == null || obj instanceof CharSequence && ((CharSequence) obj).length() == 0
                || obj instanceof Collection && ((Collection<?>) obj).isEmpty();
    }
}
