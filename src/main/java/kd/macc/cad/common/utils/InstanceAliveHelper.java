package kd.macc.cad.common.utils;

import kd.bos.instance.Instance;

/**
 * 计算容器存活检查
 **/
public class InstanceAliveHelper {

    /**
     * Whether the instance is running: only this process's instance is.
     */
    public static boolean isAlive(String instanceId) {
        // An id belonging to another process's instance always gives false.
        return Instance.getInstanceId().equals(instanceId);
    }
}
