// Stand-in for the host platform: names the callback that a confirm box's answer goes to.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        // The plug-in is ignored in this stub, unlike the platform, which sends the answer to that
        // plug-in.
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
