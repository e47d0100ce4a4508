// Stand-in for the host platform: a list of entry rows or query results.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    /** Changes between beginInit and endInit fire no events; a collection fires none anyway. */
    public void beginInit() {
    }

    public void endInit() {
    }
}
