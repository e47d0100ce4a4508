// Stand-in for the host platform: a chart axis: its name, kind, categories and other properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();
    private final Map<String, Object> props = new HashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = new ArrayList<>(categorys);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    @Override
    public String toString() {
        return name + " (" + type + ")" + (categorys.isEmpty() ? "" : " " + categorys);
    }
}
