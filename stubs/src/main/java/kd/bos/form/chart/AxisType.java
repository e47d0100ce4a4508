// Stand-in for the host platform: the kind of a chart axis.
package kd.bos.form.chart;

public enum AxisType {
    category, value, time
}
