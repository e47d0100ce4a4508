// Stand-in for the host platform: an entry grid's focused cell.
package kd.bos.form.control;

public class EntryState {
    private String focusField;

    public String getFocusField() {
        return focusField;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }
}
