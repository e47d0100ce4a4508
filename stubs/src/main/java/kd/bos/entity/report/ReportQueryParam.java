// Stand-in for the host platform: the query of a report.
package kd.bos.entity.report;

public class ReportQueryParam {
}
