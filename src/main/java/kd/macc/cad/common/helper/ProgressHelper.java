package kd.macc.cad.common.helper;

/**
 * 进度
 **/
public class ProgressHelper {

    /**
     * Ends the progress of a background task with an error message.
     */
    public static void showError(String progressId, String message) {
        kd.macc.aca.algox.utils.ProgressHelper.showError(progressId, message);
    }
}
