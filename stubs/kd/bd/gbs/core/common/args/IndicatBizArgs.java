/* Stand-in for the ERP platform: one indicator value pushed to the indicator service (code, period, organization, value). */
package kd.bd.gbs.core.common.args;

public class IndicatBizArgs {
    private final String indicatCode;
    private final String period;
    private final IndicatBizOrgArgs org;
    private final String value;

    public IndicatBizArgs(String indicatCode, String period, IndicatBizOrgArgs org, String value) {
        this.indicatCode = indicatCode;
        this.period = period;
        this.org = org;
        this.value = value;
    }

    public String getIndicatCode() {
        return indicatCode;
    }

    public String getPeriod() {
        return period;
    }

    public IndicatBizOrgArgs getOrg() {
        return org;
    }

    public String getValue() {
        return value;
    }
}
