// Stand-in for the host platform: the arguments of filterContainerSearchClick, with the column just changed.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent searchClickEvent;
    private final Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent, Map<String, List<Object>> currentCommonFilter) {
        this.searchClickEvent = searchClickEvent;
        this.currentCommonFilter = currentCommonFilter;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
