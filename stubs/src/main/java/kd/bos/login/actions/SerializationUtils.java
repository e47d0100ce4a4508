// Stand-in for the host platform: JSON text of objects, as the other SerializationUtils writes it.
package kd.bos.login.actions;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(obj);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(text, type);
    }
}
