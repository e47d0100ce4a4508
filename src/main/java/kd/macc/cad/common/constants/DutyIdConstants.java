package kd.macc.cad.common.constants;

/**
 * 组织职责（bos_orgduty 的 id）
 **/
public class DutyIdConstants {

    /** 基本生产 */
    public static final Long BASIC_PRODUCT_ID = 4L;
}
