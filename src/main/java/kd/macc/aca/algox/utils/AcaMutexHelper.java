package kd.macc.aca.algox.utils;

import kd.macc.aca.algox.enums.AcaMutexEnum;

/**
 * 成本账簿互斥锁：与 kd.macc.cad.common.utils.AcaMutexHelper 是同一组锁
 **/
public class AcaMutexHelper {

    /**
     * Maps by constant name, so both enums must keep the same names; a name missing from the
     * common enum makes valueOf throw IllegalArgumentException.
     */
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

    /**
     * The message of the allocation or calculation running on the cost account, or null when
     * neither holds its mutex; nothing is left held.
     */
    public static String checkAllocCalcMutex(String costAccountId) {
        // Each mutex is taken and at once released, so this only tests whether it is free; the
        // first one held stops the loop.
        for (AcaMutexEnum mutex : new AcaMutexEnum[]{AcaMutexEnum.MATALLOC_ALLOCATE, AcaMutexEnum.CALC_CALCULATE}) {
            // Long.valueOf throws NumberFormatException when the id is null or not a number.
            String error = requireMutex(mutex, Long.valueOf(costAccountId));
            if (error != null) {
                return error;
            }
            releaseMutex(mutex, Long.valueOf(costAccountId));
        }
        return null;
    }

    public static void releaseMutex(AcaMutexEnum mutex, Long costAccountId) {
        kd.macc.cad.common.utils.AcaMutexHelper.releaseMutex(common(mutex), costAccountId);
    }
}
