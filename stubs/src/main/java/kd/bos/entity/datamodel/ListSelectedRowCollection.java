// Stand-in for the host platform: the rows selected in a list, by primary key.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<Object> {
    public Object[] getPrimaryKeyValues() {
        return toArray();
    }
}
