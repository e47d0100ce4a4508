/*
 * Carries one progress report: what is being done, completed and total counts with their unit, and
 * the stage's duration. Both counts start at 0, so their getters return 0 before any setter runs.
 */
package kd.macc.cad.common.dto;

/**
 * 进度参数：操作内容，完成数与总数及其单位，本阶段耗时
 **/
public class ProgressParamDto {
    private String opContent;
    private Integer complete = 0;
    private Integer total = 0;
    private String unit;
    private long durationTimes;

    public void setOpContent(String opContent) {
        this.opContent = opContent;
    }

    public Integer getComplete() {
        return complete;
    }

    public void setComplete(Integer complete) {
        this.complete = complete;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDurationTimes(long durationTimes) {
        this.durationTimes = durationTimes;
    }
}
