// Stand-in for the host platform: a hyperlink on a list row was clicked.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final String fieldName;
    private final int rowIndex;
    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
        this.hyperLinkClickEvent = new HyperLinkClickEvent(source, fieldName, rowIndex);
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
