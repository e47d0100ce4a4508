package kd.macc.cad.common.thread;

import kd.bos.threads.ThreadPools;

/**
 * 后台线程
 **/
public class ThreadHelper {

    /**
     * Runs the task once on a background thread of its kind.
     */
    public static void execute(Runnable task, TaskType type) {
        // Tasks of one type share the pool named after the constant.
        ThreadPools.executeOnce(type.name(), task);
    }
}
