// Stand-in for the host platform: a common filter column: its combo items, default values and the values chosen in it
// (held, as the host does, in the private map commonFilters by field name).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private List<Object> defaultValues = new ArrayList<>();
    private final Map<String, List<Object>> commonFilters = new HashMap<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setDefaultValue(String defaultValue) {
        defaultValues = new ArrayList<>();
        if (defaultValue != null && !defaultValue.isEmpty()) {
            defaultValues.add(defaultValue);
        }
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = new ArrayList<>(defaultValues);
    }

    public void setDefaultValues(Object[] defaultValues) {
        this.defaultValues = new ArrayList<>(java.util.Arrays.asList(defaultValues));
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    /** The values chosen in the column: those picked, or else its default values. */
    public List<Object> selected() {
        List<Object> picked = commonFilters.get(getFieldName());
        return picked != null ? picked : defaultValues;
    }

    public void select(List<Object> values) {
        commonFilters.put(getFieldName(), new ArrayList<>(values));
    }
}
