// Stand-in for the host platform: resource texts. There is one language here, so a text is its own translation.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
