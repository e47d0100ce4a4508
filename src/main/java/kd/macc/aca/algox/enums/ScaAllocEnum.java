/*
 * String codes stored on material allocation bills. The same code recurs across groups, for
 * example "1" for direct use, auto type and allocated status, so compare codes only within a
 * group.
 */
package kd.macc.aca.algox.enums;

/**
 * 材料耗用分配：耗用类型、分配类型、分配状态
 **/
public enum ScaAllocEnum {
    USETYPE_DRIECT("1"),
    USETYPE_PUBLIC("2"),
    ALLOCTYPE_AUTO("1"),
    ALLOCTYPE_MANUAL("3"),
    ALLOCSTATUS_NOTALLOC("0"),
    ALLOCSTATUS_ALLOC("1"),
    ALLOCSTATUS_CONFIRM("2");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
