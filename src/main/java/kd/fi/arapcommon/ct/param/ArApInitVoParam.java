/*
 * Initial settings of one organization, as the group tenant sends them to a member tenant: the org
 * number and the numbers of the standard currency, period type, exchange-rate table and start
 * period, the settle model, and for receivables the bad-debt policy and policy type.
 */
package kd.fi.arapcommon.ct.param;

import java.io.Serializable;

/**
 * 应收应付初始设置同步参数
 */
public class ArApInitVoParam implements Serializable {

    private String orgNumber;
    private String currencyNumber;
    private String periodtypeNumber;
    private String exratetableNumber;
    private String startPeriodNumber;
    private String settleModel;
    private String badDebtPolicy;
    private String policytypeNumber;

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getPeriodtypeNumber() {
        return periodtypeNumber;
    }

    public void setPeriodtypeNumber(String periodtypeNumber) {
        this.periodtypeNumber = periodtypeNumber;
    }

    public String getExratetableNumber() {
        return exratetableNumber;
    }

    public void setExratetableNumber(String exratetableNumber) {
        this.exratetableNumber = exratetableNumber;
    }

    public String getStartPeriodNumber() {
        return startPeriodNumber;
    }

    public void setStartPeriodNumber(String startPeriodNumber) {
        this.startPeriodNumber = startPeriodNumber;
    }

    public String getSettleModel() {
        return settleModel;
    }

    public void setSettleModel(String settleModel) {
        this.settleModel = settleModel;
    }

    public String getBadDebtPolicy() {
        return badDebtPolicy;
    }

    public void setBadDebtPolicy(String badDebtPolicy) {
        this.badDebtPolicy = badDebtPolicy;
    }

    public String getPolicytypeNumber() {
        return policytypeNumber;
    }

    public void setPolicytypeNumber(String policytypeNumber) {
        this.policytypeNumber = policytypeNumber;
    }
}
