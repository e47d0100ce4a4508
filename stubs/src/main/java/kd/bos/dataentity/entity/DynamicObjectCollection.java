// Stand-in for the host platform: a list of entry rows or query results.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    /** Changes between beginInit and endInit fire no events; a collection fires none anyway. */
    /** Adds an empty row of the collection's row type (taken from its rows' type). */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    public void beginInit() {
    }

    public void endInit() {
    }
}
