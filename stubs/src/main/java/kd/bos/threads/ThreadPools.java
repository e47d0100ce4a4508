// Stand-in for the host platform: runs a task once on a background thread that the runner can wait for.
package kd.bos.threads;

import kd.bos.standin.Host;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        Host.background(name, task);
    }
}
