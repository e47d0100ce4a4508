package kd.macc.cad.common.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.macc.cad.common.enums.AcaMutexEnum;

/**
 * 成本账簿互斥锁
 **/
public class AcaMutexHelper {

    /**
     * Takes the mutex of the operation on the cost account; returns null when taken, else the
     * message to show.
     */
    public static String requireMutex(AcaMutexEnum mutex, Long costAccountId) {
        StringBuilder errInfo = new StringBuilder();
        // The message shown names the operation; the text put into errInfo is not used.
        if (MutexHelper.require(mutex.getEntity(), costAccountId, mutex.getOperation(), true, errInfo)) {
            return null;
        }
        return String.format(ResManager.loadKDString("成本账簿正在进行“%s”，请稍后再试。", "AcaMutexHelper_0",
                "macc-cad-common", new Object[0]), mutex.getName());
    }

    public static void releaseMutex(AcaMutexEnum mutex, Long costAccountId) {
        // Pass the same enum and cost account id as requireMutex got, so the lock it took is the
        // one released.
        MutexHelper.release(mutex.getEntity(), mutex.getOperation(), String.valueOf(costAccountId));
    }
}
