// Stand-in for the host platform: a place around or inside a chart element.
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom, inside, insideRight, insideLeft, insideTop, insideBottom
}
