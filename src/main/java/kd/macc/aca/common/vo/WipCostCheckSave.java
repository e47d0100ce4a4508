/*
 * Holds one WIP physical count entry as a read-only value: the completion quantity adjustment, the
 * counted quantity, who entered it and when. Only the constructor writes the fields.
 */
package kd.macc.aca.common.vo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 在产品实盘点录入的用户数据：完工数量调整、实盘数量、操作人、操作时间
 **/
public class WipCostCheckSave {
    private final BigDecimal finAdjustQty;
    private final BigDecimal checkQty;
    private final Long operatorId;
    private final Date operateTime;

    public WipCostCheckSave(BigDecimal finAdjustQty, BigDecimal checkQty, Long operatorId, Date operateTime) {
        // Null quantities become zero, so neither getter returns null. The operator and the time
        // keep a null as given.
        this.finAdjustQty = finAdjustQty == null ? BigDecimal.ZERO : finAdjustQty;
        this.checkQty = checkQty == null ? BigDecimal.ZERO : checkQty;
        this.operatorId = operatorId;
        this.operateTime = operateTime;
    }

    public BigDecimal getFinAdjustQty() {
        return finAdjustQty;
    }

    public BigDecimal getCheckQty() {
        return checkQty;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public Date getOperateTime() {
        return operateTime;
    }
}
