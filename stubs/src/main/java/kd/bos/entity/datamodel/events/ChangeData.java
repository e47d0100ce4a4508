// Stand-in for the host platform: one changed value: its row and its old and new values.
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final kd.bos.dataentity.entity.DynamicObject dataEntity;
    private final int rowIndex;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(kd.bos.dataentity.entity.DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /** The object (the header or the entry row) whose value changed. */
    public kd.bos.dataentity.entity.DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
