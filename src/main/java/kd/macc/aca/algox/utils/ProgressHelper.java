package kd.macc.aca.algox.utils;

import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.common.dto.ProgressParamDto;

/**
 * 进度界面（cad_progress）：后台任务运行时显示进度，结束时显示结果并关闭，由关闭回调读取结果
 **/
public class ProgressHelper {

    /** The state of each background task by progress id: {running|success|error, message}. */
    private static final Map<String, String[]> STATES = new ConcurrentHashMap<>();

    /**
     * Opens the progress form (modal, with the close callback) and runs the task in the
     * background; the form closes once the task has ended.
     */
    public static void excute(IFormView view, String progressId, String title, Runnable task, CloseCallBack closeCallBack) {
        // Set before the form opens so its first progress poll already sees "running".
        STATES.put(progressId, new String[]{"running", title});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cad_progress");
        parameter.setCaption(title);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("progressId", progressId);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
        // The task runs on a pool thread; the form stays open until the state leaves "running".
        ThreadPools.executeOnce(title, () -> {
            try {
                task.run();
            } finally {
                // Only a state still "running" turns to success, so an ending already set by
                // showSuccess or showError is kept.
                STATES.computeIfPresent(progressId, (k, state) -> "running".equals(state[0]) ? new String[]{"success", state[1]} : state);
            }
        });
    }

    /**
     * Ends the progress with a success message.
     */
    public static void showSuccess(String progressId, String message, int closeDelay) {
        STATES.put(progressId, new String[]{"success", message});
    }

    /**
     * Ends the progress with an error message.
     */
    public static void showError(String progressId, String message) {
        STATES.put(progressId, new String[]{"error", message});
    }

    /**
     * The progress form's plug-in: while the task runs its bar ("progressbarap") shows the share the
     * task recorded (kd.macc.cad.common.helper.ProgressHelper.setProgress), else half way; then it
     * shows the task's message and the form closes.
     */
    public static class ProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

        @Override
        public void registerListener(EventObject e) {
            super.registerListener(e);
            ProgressBar bar = this.getControl("progressbarap");
            bar.addProgressListener(this);
        }

        @Override
        public void afterBindData(EventObject e) {
            super.afterBindData(e);
            ProgressBar bar = this.getControl("progressbarap");
            // Starts the bar, which then calls onProgress repeatedly.
            bar.start();
        }

        @Override
        public void onProgress(ProgressEvent e) {
            String progressId = this.getView().getFormShowParameter().getCustomParam("progressId");
            String[] state = STATES.get(progressId);
            // An unknown progress id is treated as still running.
            if (state == null || "running".equals(state[0])) {
                ProgressParamDto recorded = kd.macc.cad.common.helper.ProgressHelper.getProgressParam(progressId);
                boolean hasShare = recorded != null && recorded.getTotal() != null && recorded.getTotal() > 0;
                // Integer share in percent, e.g. 3 of 8 gives 37; with no recorded total the bar
                // holds at 50.
                e.setProgress(hasShare ? recorded.getComplete() * 100 / recorded.getTotal() : 50);
                return;
            }
            // The bar is set full before the message shows and the form closes.
            e.setProgress(100);
            if ("error".equals(state[0])) {
                this.getView().showErrorNotification(state[1]);
            } else {
                this.getView().showSuccessNotification(state[1]);
            }
            this.getView().close();
        }
    }
}
