/*
 * Holds one element and sub-element row of a WIP adjustment: the WIP amount, the adjustment, the
 * amount after it, and a data-source tag. calcAfterAdjustAmt derives the after-adjust amount from
 * the first two.
 */
package kd.macc.aca.common.constants;

import java.math.BigDecimal;

/**
 * 在产品调整子项：成本要素、子要素，在产品金额、调整金额、调整后金额，数据来源
 **/
public class WipAdjustSubItem {
    private Long selement;
    private Long ssubelement;
    /**
     * These two amounts start at zero, and their setters turn null into zero, so
     * calcAfterAdjustAmt never adds a null.
     */
    private BigDecimal swipamt = BigDecimal.ZERO;
    private BigDecimal sadjustamt = BigDecimal.ZERO;
    private BigDecimal safteradjustamt = BigDecimal.ZERO;
    private String datatype;

    public Long getSelement() {
        return selement;
    }

    public void setSelement(Long selement) {
        this.selement = selement;
    }

    public Long getSsubelement() {
        return ssubelement;
    }

    public void setSsubelement(Long ssubelement) {
        this.ssubelement = ssubelement;
    }

    public BigDecimal getSwipamt() {
        return swipamt;
    }

    public void setSwipamt(BigDecimal swipamt) {
        this.swipamt = swipamt == null ? BigDecimal.ZERO : swipamt;
    }

    public BigDecimal getSadjustamt() {
        return sadjustamt;
    }

    public void setSadjustamt(BigDecimal sadjustamt) {
        this.sadjustamt = sadjustamt == null ? BigDecimal.ZERO : sadjustamt;
    }

    public BigDecimal getSafteradjustamt() {
        return safteradjustamt;
    }

    public void setSafteradjustamt(BigDecimal safteradjustamt) {
        // Unlike the two setters above, this one stores null as given; calcAfterAdjustAmt
        // overwrites whatever it holds.
        this.safteradjustamt = safteradjustamt;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    /** The amount after the adjustment: the WIP amount plus the adjustment. */
    public void calcAfterAdjustAmt() {
        // Example: WIP 100 and adjustment -30 give 70. The setters do not refresh this value, so
        // it must be recalculated after either input changes.
        safteradjustamt = swipamt.add(sadjustamt);
    }
}
