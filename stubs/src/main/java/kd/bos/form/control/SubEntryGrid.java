// Stand-in for the host platform: the grid of a sub-entry (rows of the parent entry's focused row).
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;

public class SubEntryGrid extends EntryGrid {
    public SubEntryGrid(String key, IDataModel model) {
        super(key, model);
    }
}
