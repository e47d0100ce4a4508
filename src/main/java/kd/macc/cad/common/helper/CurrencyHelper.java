package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 币别
 **/
public class CurrencyHelper {

    /**
     * Sets the bill's currency to its cost account's; leaves it when there is no cost account.
     */
    public static void setCurrency(IDataModel model, IFormView view) {
        DynamicObject costAccount = (DynamicObject) model.getValue("costaccount");
        // Without a cost account the current currency is left as it is.
        if (costAccount == null) {
            return;
        }
        // Only the currency value and its control are refreshed.
        model.setValue("currency", CalcRptHelper.getCurrency(costAccount));
        view.updateView("currency");
    }

    /**
     * The currency of the cost account (its accounting policy's), or null without one.
     */
    public static Long getCurrency(DynamicObject costAccount) {
        // Guards null before calling CalcRptHelper.getCurrency, which would throw on a null
        // account.
        return costAccount == null ? null : CalcRptHelper.getCurrency(costAccount);
    }
}
