// Stand-in for the host platform: a chart label's look.
package kd.bos.form.chart;

public class Label {
    private boolean show;
    private String backgroundColor;
    private Position position;

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setPosition(Position position) {
        this.position = position;
    }
}
