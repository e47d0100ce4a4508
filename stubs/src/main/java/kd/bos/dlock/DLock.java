// Stand-in for the host platform: a lock by key, held in this process by its DLock (not by a thread):
// a held key refuses (or waits for) a second holder.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public void lock() {
        while (!tryLock()) {
            Thread.onSpinWait();
        }
    }

    public boolean tryLock() {
        DLock holder = HOLDERS.putIfAbsent(key, this);
        return holder == null || holder == this;
    }

    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + waitMillis;
        while (!tryLock()) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            Thread.onSpinWait();
        }
        return true;
    }

    public void unlock() {
        HOLDERS.remove(key, this);
    }

    @Override
    public void close() {
        unlock();
    }
}
