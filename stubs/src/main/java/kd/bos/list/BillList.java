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

    /** Selects every row the list shows. */
    public void selectAllRows() {
        selectedRows.clear();
        view.rowIds().forEach(pk -> selectedRows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk)));
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /** The row clicked last (the focused one). */
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public void setCurrentSelectedRowInfo(kd.bos.entity.datamodel.ListSelectedRow currentRow) {
        this.currentRow = currentRow;
    }

    private kd.bos.entity.datamodel.ListSelectedRow currentRow;

    public void refresh() {
        view.refresh();
    }
}
