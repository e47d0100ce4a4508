// Stand-in for the host platform: opens a list (or an F7 selection list) of a bill's entity.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Here this only changes the toString text; no filter panel exists to hide.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private boolean lookUp;
    private LinkQueryPkIdCollection linkQueryPkIdCollection;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    /** Opens the list on these ids only (a link query). */
    public void addLinkQueryPkId(Object pk) {
        if (linkQueryPkIdCollection == null) {
            linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        }
        linkQueryPkIdCollection.add(pk);
    }

    /**
     * Nothing here sets lookUp, so this always returns false.
     */
    public boolean isLookUp() {
        return lookUp;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    @Override
    public String toString() {
        return super.toString() + " bill=" + billFormId + " filters=" + listFilterParameter.all()
                + (linkQueryPkIdCollection == null ? "" : " ids=" + linkQueryPkIdCollection) + (showFilter && showQuickFilter ? "" : " (no filter panel)");
    }
}
