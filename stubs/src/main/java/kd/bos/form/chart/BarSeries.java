// Stand-in for the host platform: a bar series of a chart: its name and values, and how it is drawn.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BarSeries {
    private final String name;
    private Number[] data = new Number[0];
    private final Map<String, Object> props = new HashMap<>();

    public BarSeries(String name) {
        this.name = name;
    }

    public void setLabel(Label label) {
        props.put("label", label);
    }

    public void setColor(String color) {
        props.put("color", color);
    }

    public void setType(ChartType type) {
        props.put("type", type);
    }

    public void setAnimationDuration(int duration) {
        props.put("animationDuration", duration);
    }

    public void setStack(String stack) {
        props.put("stack", stack);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void setData(Number[] data) {
        this.data = data.clone();
    }

    @Override
    public String toString() {
        return name + " " + Arrays.toString(data);
    }
}
