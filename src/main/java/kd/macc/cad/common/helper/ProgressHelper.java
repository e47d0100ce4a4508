package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.macc.cad.common.dto.ProgressParamDto;

/**
 * 进度：后台任务在进度界面（cad_progress）下运行，并记录其进度参数
 **/
public class ProgressHelper {

    /**
     * One static map for all tasks in this JVM, written by task threads and read by the form.
     * Nothing here removes entries, so they stay until overwritten.
     */
    private static final Map<String, ProgressParamDto> PARAMS = new ConcurrentHashMap<>();

    /**
     * Runs the task in the background under the progress form, whose close callback reads the result.
     */
    public static void excute(IFormView view, String progressId, String title, Runnable task, CloseCallBack closeCallBack) {
        // Runs the task through the aca progress helper.
        kd.macc.aca.algox.utils.ProgressHelper.excute(view, progressId, title, task, closeCallBack);
    }

    /**
     * Records the task's progress: what it does and how far it is.
     */
    public static void setProgress(String progressId, String opContent, int complete, int total, String unit) {
        // One dto is kept per progress id. Its fields are set one at a time, so a reader may see
        // old and new values mixed.
        ProgressParamDto param = PARAMS.computeIfAbsent(progressId, k -> new ProgressParamDto());
        param.setOpContent(opContent);
        param.setComplete(complete);
        param.setTotal(total);
        param.setUnit(unit);
    }

    /**
     * The task's recorded progress, or null.
     */
    public static ProgressParamDto getProgressParam(String progressId) {
        return PARAMS.get(progressId);
    }

    public static void setProgressParam(String progressId, ProgressParamDto param) {
        // Replaces the whole dto. A null param throws, as ConcurrentHashMap takes no null values.
        PARAMS.put(progressId, param);
    }

    /**
     * Ends the progress of a background task with an error message.
     */
    public static void showError(String progressId, String message) {
        // Reports the error through the aca progress helper.
        kd.macc.aca.algox.utils.ProgressHelper.showError(progressId, message);
    }
}
