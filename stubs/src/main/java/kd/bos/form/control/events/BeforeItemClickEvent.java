// Stand-in for the host platform: a toolbar item is about to be clicked; a plug-in may cancel it.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {
    private boolean cancel;

    private String operationKey = "";

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey);
        this.operationKey = operationKey == null ? "" : operationKey;
    }

    /** The operation the item runs ("" when none). */
    public String getOperationKey() {
        return operationKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
