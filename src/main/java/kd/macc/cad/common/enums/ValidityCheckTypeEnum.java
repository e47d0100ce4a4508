/*
 * Validity check types by stored code; the period-end cost calculation check is "ter".
 */
package kd.macc.cad.common.enums;

/**
 * 合法性检查类型
 **/
public enum ValidityCheckTypeEnum {
    /** 期末成本计算检查 */
    CHECK_TER("ter");

    private final String value;

    ValidityCheckTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
