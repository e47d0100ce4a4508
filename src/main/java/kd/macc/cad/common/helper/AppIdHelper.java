package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;

/**
 * 应用编码
 **/
public class AppIdHelper {

    /**
     * The app the form was opened in; a form opened without one takes its parent's.
     */
    public static String getCurAppNum(IFormView view) {
        // Walks up through parent views until one has a non-empty app id; returns null when none
        // does.
        for (IFormView cur = view; cur != null; cur = cur.getParentView()) {
            String appId = cur.getFormShowParameter().getAppId();
            if (appId != null && !appId.isEmpty()) {
                return appId;
            }
        }
        return null;
    }

    /**
     * Whether the form runs in the macc app itself.
     */
    public static boolean isMacc(IFormView view) {
        // A form without an app id never counts as macc.
        return "macc".equals(getCurAppNum(view));
    }

    /**
     * The current app, or "sca" when the form has none.
     */
    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String appNum = getCurAppNum(view);
        // Falls back to "sca" only when no view in the chain has an app id.
        return appNum == null ? "sca" : appNum;
    }

    /**
     * Limits rows to those of the current app ("appnum").
     */
    public static kd.bos.orm.query.QFilter getAppIdFilter(IFormView view) {
        // With no app id found, the value compared against appnum is null.
        return new kd.bos.orm.query.QFilter("appnum", "=", getCurAppNum(view));
    }
}
