/*
 * Base for cost card forms; it gives subclasses a helper that turns a null amount into zero.
 */
package kd.macc.aca.formplugin.card;

import java.math.BigDecimal;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 成本卡片基类
 **/
public abstract class BaseCostCardPlugin extends AbstractFormPlugin {

    protected BigDecimal getNotEmptyBigdecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
