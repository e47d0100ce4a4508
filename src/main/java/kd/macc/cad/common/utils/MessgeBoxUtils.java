package kd.macc.cad.common.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;

/**
 * 消息框
 **/
public class MessgeBoxUtils {

    /**
     * Shows a message with its detail rows ({title, level, message}), one a line.
     */
    public static void showDetailsMessageBox(IFormView view, String title, String message, List<String[]> details) {
        // Each detail row's fields are joined with spaces; an empty list leaves a trailing
        // newline.
        view.showMessage(title + ": " + message + "\n" + details.stream().map(d -> String.join(" ", d)).collect(Collectors.joining("\n")));
    }
}
