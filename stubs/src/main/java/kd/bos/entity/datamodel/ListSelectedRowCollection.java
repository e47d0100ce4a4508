// Stand-in for the host platform: the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    /** The selected bills: one row per primary key. */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection bills = new ListSelectedRowCollection();
        java.util.Set<Object> seen = new java.util.HashSet<>();
        forEach(row -> {
            if (seen.add(row.getPrimaryKeyValue())) {
                bills.add(row);
            }
        });
        return bills;
    }
}
