// Stand-in for the host platform: a hyperlink on a list row was clicked.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickArgs(String fieldName, int rowIndex) {
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
