// Stand-in for the host platform: finds a field declared on a class or its superclasses.
package kd.bos.orm.util;

import java.lang.reflect.Field;

public class ReflectionUtils {
    public static Field findField(Class<?> type, String name) {
        for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
            for (Field field : cur.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        return null;
    }
}
