// Stand-in for the host platform: an entry's grid, with its focused cell and row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Container {
    private final EntryState entryState = new EntryState();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final IDataModel model;
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IDataModel model) {
        super(key);
        this.model = model;
    }

    /** Selects a row and focuses it; -1 selects none. */
    public void selectRows(int row) {
        selectRows = row < 0 ? new int[0] : new int[]{row};
        model.setEntryCurrentRowIndex(getKey(), row);
    }

    /** Selects rows and focuses the one at the given place among them. */
    public void selectRows(int[] rows, int focus) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(getKey(), rows[Math.min(focus, rows.length - 1)]);
        }
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public String getEntryKey() {
        return getKey();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    /** The grid binds its rows: its listeners hear it. */
    public void bindData() {
        kd.bos.form.control.events.EntryGridBindDataEvent event = new kd.bos.form.control.events.EntryGridBindDataEvent(this, 0);
        bindListeners.forEach(l -> l.entryGridBindData(event));
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A click on a row selects it; its listeners hear it. */
    public void clickRow(int row) {
        selectRows(row);
        RowClickEvent event = new RowClickEvent(this, row);
        rowClickListeners.forEach(l -> l.entryRowClick(event));
    }

    /** A click on the hyperlink in a row's cell: its listeners hear it. */
    public void clickHyperLink(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        hyperLinkListeners.forEach(l -> l.hyperLinkClick(event));
    }
}
