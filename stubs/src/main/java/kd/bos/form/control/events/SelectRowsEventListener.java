// Stand-in for the host platform: hears rows being selected in a grid (no selection events are fired here).
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
