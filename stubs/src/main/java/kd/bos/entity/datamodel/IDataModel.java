// Stand-in for the host platform: a form's data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    int getEntryRowCount(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int rowIndex);

    int[] batchCreateNewEntryRow(String entryName, int rowCount);

    int insertEntryRow(String entryName, int rowIndex);

    void deleteEntryRow(String entryName, int rowIndex);

    void deleteEntryRows(String entryName, int[] rowIndexes);

    String getChangeDesc();

    int createNewEntryRow(String entryName);

    void deleteEntryData(String entryName);

    void beginInit();

    void endInit();

    kd.bos.entity.MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    boolean getDataChanged();

    void setDataChanged(boolean changed);
}
