// Stand-in for the host platform: a progress bar: once started, the host ticks it and its listeners say the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private String text;
    private boolean started;

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    /** One tick: every listener hears it; the progress is what they set. */
    public int tick() {
        ProgressEvent event = new ProgressEvent(this);
        event.setProgress(percent);
        listeners.forEach(l -> l.onProgress(event));
        percent = event.getProgress();
        return percent;
    }

    @Override
    public String toString() {
        return percent + "%" + (text == null ? "" : " " + text);
    }
}
