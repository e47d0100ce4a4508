// Stand-in for the host platform: a bar chart control that keeps what the plug-in draws: series, axes and settings.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class HistogramChart extends Control {
    private final List<BarSeries> series = new ArrayList<>();
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final Map<String, Object> props = new HashMap<>();

    public HistogramChart(String key) {
        super(key);
    }

    public void clearData() {
        series.clear();
        xAxes.clear();
        yAxes.clear();
    }

    public void setShowLegend(boolean show) {
        props.put("showLegend", show);
    }

    public void setShowTitle(boolean show) {
        props.put("showTitle", show);
    }

    public void setShowTooltip(boolean show) {
        props.put("showTooltip", show);
    }

    public void setMargin(Position position, String margin) {
        props.put("margin." + position, margin);
    }

    public void setLegendPropValue(String key, Object value) {
        props.put("legend." + key, value);
    }

    public void setLegendVertical(boolean vertical) {
        props.put("legendVertical", vertical);
    }

    public BarSeries createBarSeries(String name) {
        BarSeries bar = new BarSeries(name);
        series.add(bar);
        return bar;
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    /**
     * Does nothing in this stub, unlike the platform, where refresh sends the chart's series, axes
     * and settings to the page; here describe reports what was drawn instead.
     */
    public void refresh() {
    }

    /** What the chart shows, one line a part: the x axes, the y axes and each series. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        xAxes.forEach(a -> lines.add("x axis " + a));
        yAxes.forEach(a -> lines.add("y axis " + a));
        series.forEach(s -> lines.add("series " + s));
        return lines;
    }
}
