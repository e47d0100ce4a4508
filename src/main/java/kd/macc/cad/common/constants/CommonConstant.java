package kd.macc.cad.common.constants;

/**
 * 公共常量
 **/
public class CommonConstant {
    /** The cost type a cost account without one uses (cad_costtype). */
    public static final Long ACA_COST_TYPE_ID = 900L;
}
