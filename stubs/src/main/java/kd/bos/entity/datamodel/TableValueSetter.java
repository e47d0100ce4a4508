// Stand-in for the host platform: rows of values to create in an entry at once.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(java.util.Arrays.asList(fields));
    }

    /** Sets a field's value in a row, adding the field and the row when new. */
    public void set(String field, Object value, int row) {
        if (!fields.contains(field)) {
            fields.add(field);
            for (int i = 0; i < rows.size(); i++) {
                rows.set(i, java.util.Arrays.copyOf(rows.get(i), fields.size()));
            }
        }
        while (rows.size() <= row) {
            rows.add(new Object[fields.size()]);
        }
        rows.get(row)[fields.indexOf(field)] = value;
    }

    public void addField(String field) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields();
    }

    public List<String> fields() {
        return fields;
    }

    public List<Object[]> rows() {
        return rows;
    }
}
