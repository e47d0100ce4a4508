/*
 * Cost parameter values as stored; restoring by accounting org plus production org is "2".
 */
package kd.macc.cad.common.enums;

/**
 * 成本参数取值
 **/
public enum SysParamEnum {
    /** 实际成本还原维度：核算组织+生产组织 */
    RESTOREDIMENSION_ORGANDMANUORG("2");

    private final String value;

    SysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
