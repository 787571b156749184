/*
 * The parameter of the payables/receivables summary report (SumRptHandle and its block and
 * transform classes read it from the report context): the orgs, the counterparty type and
 * counterparties, the currencies, the period from startDate to endDate, whether the local-currency
 * columns are shown, whether business amounts are taken without tax, which side (payables or
 * receivables) the report is of, and the show rule that decides which summed rows are shown.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SumRptParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Show rules: every row, rows with any shown amount not zero, rows whose closing balance is
     * not zero.
     */
    public static final String SHOW_ALL = "all";
    public static final String SHOW_NOT_ZERO = "notzero";
    public static final String SHOW_BALANCE_NOT_ZERO = "balancenotzero";

    private List<Long> orgIds = new ArrayList<>();
    private String asstactType;
    private List<Object> asstactIds = new ArrayList<>();
    private List<Long> currencyIds = new ArrayList<>();
    private Date startDate;
    private Date endDate;
    private boolean showMainCurrency;
    private boolean onlyContainsAmount;
    private boolean apSys;
    private String showRule = SHOW_ALL;

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public List<Object> getAsstactIds() {
        return asstactIds;
    }

    public void setAsstactIds(List<Object> asstactIds) {
        this.asstactIds = asstactIds;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isShowMainCurrency() {
        return showMainCurrency;
    }

    public void setShowMainCurrency(boolean showMainCurrency) {
        this.showMainCurrency = showMainCurrency;
    }

    public boolean isOnlyContainsAmount() {
        return onlyContainsAmount;
    }

    public void setOnlyContainsAmount(boolean onlyContainsAmount) {
        this.onlyContainsAmount = onlyContainsAmount;
    }

    public boolean isApSys() {
        return apSys;
    }

    public void setApSys(boolean apSys) {
        this.apSys = apSys;
    }

    public String getShowRule() {
        return showRule;
    }

    public void setShowRule(String showRule) {
        this.showRule = showRule;
    }
}
