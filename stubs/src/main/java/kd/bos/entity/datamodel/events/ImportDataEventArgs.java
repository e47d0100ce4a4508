// Stand-in for the host platform: an imported object is about to be saved; a plug-in may cancel it with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

public class ImportDataEventArgs {
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCancelMessage(int rowIndex, int column, String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
