// Stand-in for the host platform: where a data entity came from.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private final boolean fromDatabase;

    public DataEntityState(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }
}
