/*
 * Lists the operations on a cost account that are treated as mutually exclusive. Each carries the
 * entity it applies to, which is cal_bd_costaccount for every entry, an operation key and a
 * display name.
 */
package kd.macc.cad.common.enums;

/**
 * 成本账簿上的互斥操作
 **/
public enum AcaMutexEnum {
    REALTIME_CALCULATE("cal_bd_costaccount", "aca_realtimecalc", "实时成本重算"),
    CALC_CALCULATE("cal_bd_costaccount", "aca_calculate", "期末成本计算"),
    CALC_COSTREDC("cal_bd_costaccount", "aca_costreduction", "实际成本还原计算"),
    MATALLOC_ALLOCATE("cal_bd_costaccount", "aca_matallocate", "材料分配");

    private final String entity;
    private final String operation;
    private final String name;

    AcaMutexEnum(String entity, String operation, String name) {
        this.entity = entity;
        this.operation = operation;
        this.name = name;
    }

    public String getEntity() {
        return entity;
    }

    public String getOperation() {
        return operation;
    }

    public String getName() {
        return name;
    }
}
