package kd.macc.cad.common.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 联查上游单据
 **/
public class SrcBillShowerUtils {

    /**
     * Shows the upstream bill: one id opens the bill itself, several open its list limited to them.
     */
    public static void showSearchUpBill(IFormView view, String entity, List<Object> ids) {
        // Only exactly one id opens the bill form; an empty list takes the list branch with an
        // empty id filter.
        if (ids.size() == 1) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entity);
            bill.setPkId(ids.get(0));
            view.showForm(bill);
            return;
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId(entity);
        // The id filter is added to the list's own filters.
        list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        view.showForm(list);
    }
}
