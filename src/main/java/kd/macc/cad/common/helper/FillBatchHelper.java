package kd.macc.cad.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 批量填充
 **/
public class FillBatchHelper {

    /**
     * Copies the fields of the entry's focused row into every row below it.
     */
    public static void batchFill(IFormView view, String entryName, String[] fields) {
        IDataModel model = view.getModel();
        int focused = model.getEntryCurrentRowIndex(entryName);
        // Rows at or above the focused row never change. With the last row focused nothing is
        // copied, but the view is still refreshed.
        for (int row = focused + 1; row < model.getEntryRowCount(entryName); row++) {
            for (String field : fields) {
                model.setValue(field, model.getValue(field, focused), row);
            }
        }
        // Refreshes the whole entry once after all values are set.
        view.updateView(entryName);
    }
}
