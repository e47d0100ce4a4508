// Stand-in for the host platform: builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A list of the bill, shown in a new tab; the last arguments are the host's lookup and tab options. */
    public static FormShowParameter createShowListForm(String billFormId, boolean isLookUp, int f7Style, boolean multiSelect) {
        // isLookUp, f7Style and multiSelect are ignored in this stub, unlike the platform, which
        // uses them for lookup and multi-select lists.
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(billFormId);
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return list;
    }
}
