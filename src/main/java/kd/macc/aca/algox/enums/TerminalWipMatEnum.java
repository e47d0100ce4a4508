/*
 * String codes for period-end work-in-process material counts; the two allocation statuses reuse
 * "0" and "1", so compare codes only within one group.
 */
package kd.macc.aca.algox.enums;

/**
 * 期末在产材料盘点：盘点方式、分配算法、数据来源、分配状态
 **/
public enum TerminalWipMatEnum {
    CHECKTYPE_AMOUNT("amount"),
    CHECKCAL_EQUIVALENT("equivalent"),
    SOURCE_IMPORT("import"),
    SOURCE_HAND("hand"),
    ALLOCSTATUS_UNALLOC("0"),
    ALLOCSTATUS_ALLOC("1");

    private final String value;

    TerminalWipMatEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
