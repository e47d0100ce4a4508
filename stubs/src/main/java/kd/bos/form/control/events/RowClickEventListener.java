// Stand-in for the host platform: listens to clicks on an entry's rows.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
