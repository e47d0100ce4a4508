/*
 * Holds the outcome of one or more allocations. It starts successful, with no reasons or errors
 * and no report error, until a failure sets the flags. `union` merges two outcomes into a fresh
 * object so results can be folded across many bills.
 */
package kd.macc.aca.algox.alloc.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分配结果：是否成功，原因（键为单据编号或 success/false），错误明细，分配报告是否有错误
 **/
public class AllocResult {
    private boolean success = true;
    /**
     * Keys are bill numbers for failures and the words "success" or "false" for overall messages.
     */
    private Map<String, String> reasonMap = new HashMap<>();
    private List<String[]> errorList = new ArrayList<>();
    private boolean reportContainError;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, String> getReasonMap() {
        return reasonMap;
    }

    public void setReasonMap(Map<String, String> reasonMap) {
        this.reasonMap = reasonMap;
    }

    public List<String[]> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<String[]> errorList) {
        this.errorList = errorList;
    }

    public boolean isReportContainError() {
        return reportContainError;
    }

    public void setReportContainError(boolean reportContainError) {
        this.reportContainError = reportContainError;
    }

    /**
     * Both results together: successful only when both are, with the reasons and errors of both.
     */
    public AllocResult union(AllocResult other) {
        // Neither input is changed. For the same key the other result's reason wins, and error
        // rows are kept in order, this one's first.
        AllocResult result = new AllocResult();
        result.setSuccess(success && other.isSuccess());
        result.getReasonMap().putAll(reasonMap);
        result.getReasonMap().putAll(other.getReasonMap());
        result.getErrorList().addAll(errorList);
        result.getErrorList().addAll(other.getErrorList());
        result.setReportContainError(reportContainError || other.isReportContainError());
        return result;
    }
}
