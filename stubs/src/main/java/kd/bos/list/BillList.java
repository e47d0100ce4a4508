// Stand-in for the host platform: a list's grid: its selected rows, and refreshing it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.standin.ListView;

public class BillList extends Control {
    private final ListView view;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key, ListView view) {
        super(key);
        this.view = view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void refresh() {
        view.refresh();
    }
}
