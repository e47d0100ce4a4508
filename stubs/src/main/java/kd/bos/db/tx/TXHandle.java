// Stand-in for the host platform: a transaction scope over the in-memory store: each write applies at
// once, and a scope marked for rollback puts the store back as it was when the scope began.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Long, DynamicObject>> snapshot = Store.get().snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.get().restore(snapshot);
        }
    }
}
