// Stand-in for the host platform: an entry's grid, with its focused cell and row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final EntryState entryState = new EntryState();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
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

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A click on a row: its listeners hear it. */
    public void clickRow(int row) {
        RowClickEvent event = new RowClickEvent(this, row);
        rowClickListeners.forEach(l -> l.entryRowClick(event));
    }

    /** A click on the hyperlink in a row's cell: its listeners hear it. */
    public void clickHyperLink(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        hyperLinkListeners.forEach(l -> l.hyperLinkClick(event));
    }
}
