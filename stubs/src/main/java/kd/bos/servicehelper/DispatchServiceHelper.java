// Stand-in for the host platform: calls the own service class registered in the metadata for (cloud, app, service).
package kd.bos.servicehelper;

import java.lang.reflect.Method;

import kd.bos.standin.Meta;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = Meta.service(cloudId, appId, serviceName);
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    // Takes the first method matching name and argument count, ignoring types, on
                    // a new instance each call.
                    return method.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(serviceName + "." + methodName + " failed", e);
        }
        throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
    }
}
