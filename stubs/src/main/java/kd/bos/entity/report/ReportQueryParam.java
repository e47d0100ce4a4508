// Stand-in for the host platform: the query of a report.
package kd.bos.entity.report;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();

    private final java.util.Map<String, Object> customParam = new java.util.HashMap<>();

    public java.util.Map<String, Object> getCustomParam() {
        return customParam;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    @Override
    public String toString() {
        return "filter=" + filter;
    }
}
