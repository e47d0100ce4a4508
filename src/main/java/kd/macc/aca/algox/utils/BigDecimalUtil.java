/*
 * Null-safe reading of amounts: a missing BigDecimal counts as zero.
 */
package kd.macc.aca.algox.utils;

import java.math.BigDecimal;

/**
 * 金额
 **/
public class BigDecimalUtil {

    public static BigDecimal getOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
