/*
 * Names two period-end cost operations, each mapped to the string that getValue returns.
 */
package kd.macc.aca.common.enums;

/**
 * 期末成本结算操作
 **/
public enum TerminalCalcEnum {
    TERMINAL_CALC("calc"),
    TERMINAL_CHECK("check");

    private final String value;

    TerminalCalcEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
