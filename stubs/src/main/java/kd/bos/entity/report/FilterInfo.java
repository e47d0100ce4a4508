// Stand-in for the host platform: the filter items of a report query.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {
    private final List<String> items = new ArrayList<>();

    public void addFilterItem(String property, Object value, String compareType) {
        items.add(property + " " + compareType + " " + value);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
