// Stand-in for the host platform: a form's data model over its data entity. Setting a value fires
// the plug-ins' propertyChanged with the row and the old and new values.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class Model implements IDataModel {
    private final View view;
    private DynamicObject data;
    private final Map<String, Integer> focusRows = new HashMap<>();
    private boolean dataChanged;

    Model(View view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public Object getValue(String name) {
        String entry = data.getDataEntityType().entryOf(name);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject row = row(name, rowIndex);
        return row == null ? null : row.get(name);
    }

    private DynamicObject row(String name, int rowIndex) {
        String entry = data.getDataEntityType().entryOf(name);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = data.getDataEntityType().entryOf(name);
        setValue(name, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    /** Sets a field; a reference field takes its object or its id. */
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
            value = Long.parseLong(value.toString());
        }
        Object old = row.get(name);
        row.set(name, value);
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(() -> name, new ChangeData[]{new ChangeData(rowIndex, old, row.get(name))});
        view.fire(p -> p.propertyChanged(args));
    }

    /** Adds an empty row to an entry and focuses it; returns its index. */
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        rows.add(new DynamicObject(data.getDataEntityType().entry(entryName)));
        focusRows.put(entryName, rows.size() - 1);
        return rows.size() - 1;
    }

    public int getEntryCurrentRowIndex(String entryName) {
        return focusRows.getOrDefault(entryName, 0);
    }

    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        focusRows.put(entryName, rowIndex);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return data.getDynamicObjectCollection(entryName);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return data.getDataEntityType();
    }

    @Override
    public DynamicObject getDataEntity() {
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
    }
}
