// Stand-in for the host platform: a form's data model over its data entity. Setting a value fires
// the plug-ins' propertyChanged with the row and the old and new values, except between beginInit
// and endInit. Entry fields are read and set on a row; a sub-entry's rows are those of its parent
// entry's focused row.
package kd.bos.standin;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class Model extends AbstractFormDataModel {
    private final View view;
    private DynamicObject data;
    private final Map<String, Integer> focusRows = new HashMap<>();
    private boolean dataChanged;
    private final java.util.Set<String> changedFields = new java.util.LinkedHashSet<>();
    private boolean init;

    Model(View view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    private String entryOf(String field) {
        return data.getDataEntityType().entryOf(field);
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject row = row(name, rowIndex);
        return row == null ? null : row.get(name);
    }

    private DynamicObject row(String name, int rowIndex) {
        String entry = entryOf(name);
        return entry == null ? data : getEntryRowEntity(entry, rowIndex);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    /** Sets a field; a reference field takes its object or its id (0 clears it). */
    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject row = row(name, rowIndex);
        if (row == null) {
            return;
        }
        if ("".equals(value)) {
            value = null;
        }
        if (value != null && !(value instanceof DynamicObject) && row.getDataEntityType().refEntity(name) != null) {
            value = Long.parseLong(value.toString()) == 0L ? null : Long.parseLong(value.toString());
        }
        value = row.getDataEntityType().convert(name, value);
        if (row.getDataEntityType().mulref(name) != null) {
            value = mulrefRows(row.getDataEntityType().mulref(name), value);
        }
        Object old = row.get(name);
        row.set(name, value);
        if (init || same(old, row.get(name))) {
            return;
        }
        dataChanged = true;
        changedFields.add(name);
        PropertyChangedArgs args = new PropertyChangedArgs(() -> name, new ChangeData[]{new ChangeData(row, rowIndex, old, row.get(name))});
        view.fire(p -> p.propertyChanged(args));
    }

    /** A multi-reference field's rows from a collection of ids, objects or rows, or from text "id,id". */
    private static DynamicObjectCollection mulrefRows(DynamicObjectType rowType, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        Iterable<?> ids = value == null ? java.util.Collections.emptyList() : value instanceof Iterable ? (Iterable<?>) value
                : java.util.Arrays.asList(value.toString().split(","));
        for (Object id : ids) {
            DynamicObject row = new DynamicObject(rowType);
            row.set("fbasedataid", id instanceof DynamicObject ? id : Long.valueOf(id.toString().trim()));
            rows.add(row);
        }
        return rows;
    }

    /** Whether a value is unchanged: references by id, numbers by value. */
    private static boolean same(Object a, Object b) {
        Object x = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object y = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (x instanceof Number && y instanceof Number) {
            return new java.math.BigDecimal(x.toString()).compareTo(new java.math.BigDecimal(y.toString())) == 0;
        }
        return java.util.Objects.equals(x, y);
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    /** Adds an empty row (numbered by "seq", from 1) to an entry (of the parent's focused row, for a sub-entry) and focuses it. */
    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        DynamicObject row = new DynamicObject(data.getDataEntityType().entryType(entryName));
        row.set("seq", rows.size() + 1);
        rows.add(row);
        focusRows.put(entryName, rows.size() - 1);
        dataChanged = true;
        afterAddRow(entryName, rows.size() - 1, row);
        return rows.size() - 1;
    }

    /** Tells the plug-ins a row was added, unless the model is being initialised. */
    private void afterAddRow(String entryName, int rowIndex, DynamicObject row) {
        if (!init) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryName, new RowDataEntity[]{new RowDataEntity(rowIndex, row)});
            view.fire(p -> p.afterAddRow(args));
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        return focusRows.getOrDefault(entryName, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        focusRows.put(entryName, rowIndex);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryName);
        }
        return rows;
    }

    @Override
    public void batchCreateNewEntryRow(String entryName, TableValueSetter values) {
        for (Object[] rowValues : values.rows()) {
            DynamicObject row = getEntryRowEntity(entryName, createNewEntryRow(entryName));
            for (int i = 0; i < values.fields().size(); i++) {
                row.set(values.fields().get(i), row.getDataEntityType().convert(values.fields().get(i), rowValues[i]));
            }
        }
    }

    /** Inserts an empty row at the index (the rows after it move down) and focuses it. */
    @Override
    public int insertEntryRow(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        rows.add(rowIndex, new DynamicObject(data.getDataEntityType().entryType(entryName)));
        renumber(rows);
        focusRows.put(entryName, rowIndex);
        dataChanged = true;
        afterAddRow(entryName, rowIndex, rows.get(rowIndex));
        return rowIndex;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public String getChangeDesc() {
        return "changed: " + String.join(", ", changedFields);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        String parent = data.getDataEntityType().parentEntryOf(entryName);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryName);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? new DynamicObjectCollection() : parentRow.getDynamicObjectCollection(entryName);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public void deleteEntryData(String entryName) {
        // Clearing an entry here fires no event, unlike the platform's data model, which tells the
        // plug-ins through their afterDeleteEntry handler.
        getEntryEntity(entryName).clear();
        dataChanged = true;
    }

    /** Deletes rows of an entry, the last first. */
    @Override
    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryName, sorted[i]);
        }
    }

    /** Deletes a row of an entry; the focus stays on the row now at that place, or the last. */
    @Override
    public void deleteEntryRow(String entryName, int rowIndex) {
        // A deleted row fires no event in this stub, unlike the platform's data model, which calls
        // the plug-ins' beforeDeleteRow and afterDeleteRow around the deletion.
        DynamicObjectCollection rows = getEntryEntity(entryName);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
            renumber(rows);
            focusRows.put(entryName, Math.max(0, Math.min(rowIndex, rows.size() - 1)));
            dataChanged = true;
        }
    }

    @Override
    public kd.bos.entity.MainEntityType getDataEntityType() {
        return (kd.bos.entity.MainEntityType) data.getDataEntityType();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored in this stub, which returns the same data entity with
     * its entry rows either way; on the platform, getDataEntity(true) is the call that makes sure
     * the entry rows are loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    void setDataEntity(DynamicObject data) {
        this.data = data;
        dataChanged = false;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            changedFields.clear();
        }
    }
}
