package kd.macc.aca.algox.utils;

import kd.macc.aca.algox.enums.AcaMutexEnum;

/**
 * 成本账簿互斥锁：与 kd.macc.cad.common.utils.AcaMutexHelper 是同一组锁
 **/
public class AcaMutexHelper {

    private static kd.macc.cad.common.enums.AcaMutexEnum common(AcaMutexEnum mutex) {
        return kd.macc.cad.common.enums.AcaMutexEnum.valueOf(mutex.name());
    }

    /**
     * Takes the mutex of the operation on the cost account; returns null when taken, else the
     * message to show.
     */
    public static String requireMutex(AcaMutexEnum mutex, Long costAccountId) {
        return kd.macc.cad.common.utils.AcaMutexHelper.requireMutex(common(mutex), costAccountId);
    }

    public static void releaseMutex(AcaMutexEnum mutex, Long costAccountId) {
        kd.macc.cad.common.utils.AcaMutexHelper.releaseMutex(common(mutex), costAccountId);
    }
}
