/*
 * Holds one element and sub-element row of WIP initialization: opening amount, this year's input
 * and completion amounts, and a ratio, with plain getters and setters.
 */
package kd.macc.aca.common.constants;

import java.math.BigDecimal;

/**
 * 在产品子项：成本要素、子要素，期初、本年投入、本年完工金额及其分配比例
 **/
public class WipInitSubItem {
    private Long selement;
    private Long ssubelement;
    /**
     * The amounts and ratio start at zero, but the setters store null as given, so readers may
     * still get null.
     */
    private BigDecimal samount = BigDecimal.ZERO;
    private BigDecimal syearinamt = BigDecimal.ZERO;
    private BigDecimal syearcomamt = BigDecimal.ZERO;
    private BigDecimal radio = BigDecimal.ZERO;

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

    public BigDecimal getSamount() {
        return samount;
    }

    public void setSamount(BigDecimal samount) {
        this.samount = samount;
    }

    public BigDecimal getSyearinamt() {
        return syearinamt;
    }

    public void setSyearinamt(BigDecimal syearinamt) {
        this.syearinamt = syearinamt;
    }

    public BigDecimal getSyearcomamt() {
        return syearcomamt;
    }

    public void setSyearcomamt(BigDecimal syearcomamt) {
        this.syearcomamt = syearcomamt;
    }

    public BigDecimal getRadio() {
        return radio;
    }

    public void setRadio(BigDecimal radio) {
        this.radio = radio;
    }
}
