// Stand-in for the host platform: the base of form data models.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Creates one entry row a row of the setter, with its values. */
    public abstract void batchCreateNewEntryRow(String entryName, TableValueSetter values);
}
