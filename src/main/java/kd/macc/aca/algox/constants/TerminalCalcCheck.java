package kd.macc.aca.algox.constants;

/**
 * 期末成本计算的任务配置（sca_taskconfig 的 id）
 **/
public class TerminalCalcCheck {

    /** 期末成本计算任务 */
    public static final Long CALCTASKID = 1000001L;

    /** 期末成本计算前的合法性检查配置 */
    public static final Long CALCCHECKCONFIGID = 1000002L;
}
