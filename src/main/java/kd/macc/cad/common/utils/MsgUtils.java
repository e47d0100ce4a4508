package kd.macc.cad.common.utils;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.list.BillList;

/**
 * 响应提示信息（type: success、error 或 tip，msg）
 **/
public class MsgUtils {

    /**
     * Puts the message and its type into the response.
     */
    public static void putMsg2Map(String type, String msg, Map<String, String> responseInfo) {
        // Any earlier type and message in the map are replaced.
        responseInfo.put("type", type);
        responseInfo.put("msg", msg);
    }

    /**
     * Shows the response's message as its type says, then refreshes the list.
     */
    public static void showMsgAndRefresh(Map<String, String> responseInfo, IFormView view, BillList billList) {
        String msg = responseInfo.get("msg");
        // A type other than success or error, or none at all, shows as a tip.
        if ("success".equals(responseInfo.get("type"))) {
            view.showSuccessNotification(msg);
        } else if ("error".equals(responseInfo.get("type"))) {
            view.showErrorNotification(msg);
        } else {
            view.showTipNotification(msg);
        }
        // The list is refreshed whatever the type.
        billList.refresh();
    }
}
