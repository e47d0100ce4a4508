/*
 * Lock names on a cost account; `CheckTask` releases the first two.
 */
package kd.macc.aca.algox.enums;

/**
 * 成本账簿上的互斥操作：与 kd.macc.cad.common.enums.AcaMutexEnum 同名的常量是同一把锁
 **/
public enum AcaMutexEnum {
    CALC_CALCULATE,
    CALC_COSTREDC,
    MATALLOC_ALLOCATE
}
