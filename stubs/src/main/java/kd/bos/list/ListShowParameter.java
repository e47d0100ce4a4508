// Stand-in for the host platform: opens a list (or an F7 selection list) of a bill's entity.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private LinkQueryPkIdCollection linkQueryPkIdCollection;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    @Override
    public String toString() {
        return super.toString() + " bill=" + billFormId + " filters=" + listFilterParameter.all();
    }
}
