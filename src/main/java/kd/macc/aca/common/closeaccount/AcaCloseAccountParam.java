/*
 * Carries the org, production org, cost account and period of one period-close request, with
 * display names for the first three; getKey combines the three ids into a lookup key.
 */
package kd.macc.aca.common.closeaccount;

/**
 * 关账参数：核算组织、生产组织、成本账簿及关账期间
 **/
public class AcaCloseAccountParam {
    private Long calOrg;
    private String calOrgName;
    private Long manuOrg;
    private String manuOrgName;
    private Long costAccount;
    private String costAccountName;
    /**
     * The close period is not part of getKey, so requests that differ only in period share a key.
     */
    private Long closePeriod;

    public Long getCalOrg() {
        return calOrg;
    }

    public void setCalOrg(Long calOrg) {
        this.calOrg = calOrg;
    }

    public void setCalOrgName(String calOrgName) {
        this.calOrgName = calOrgName;
    }

    public Long getManuOrg() {
        return manuOrg;
    }

    public void setManuOrg(Long manuOrg) {
        this.manuOrg = manuOrg;
    }

    public String getManuOrgName() {
        return manuOrgName;
    }

    public void setManuOrgName(String manuOrgName) {
        this.manuOrgName = manuOrgName;
    }

    public Long getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(Long costAccount) {
        this.costAccount = costAccount;
    }

    public void setCostAccountName(String costAccountName) {
        this.costAccountName = costAccountName;
    }

    public Long getClosePeriod() {
        return closePeriod;
    }

    public void setClosePeriod(Long closePeriod) {
        this.closePeriod = closePeriod;
    }

    /** The key results are kept under: "calorg&manuorg&costaccount". */
    public String getKey() {
        // Null ids appear as the text "null". Example: calOrg 1, manuOrg null, costAccount 3 gives
        // "1&null&3".
        return calOrg + "&" + manuOrg + "&" + costAccount;
    }
}
