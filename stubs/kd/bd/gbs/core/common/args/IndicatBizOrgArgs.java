/* Stand-in for the ERP platform: the organization an indicator value belongs to (number, name, whether it is the root). */
package kd.bd.gbs.core.common.args;

public class IndicatBizOrgArgs {
    private final String orgNumber;
    private final String orgName;
    private final boolean rootOrg;

    public IndicatBizOrgArgs(String orgNumber, String orgName, boolean rootOrg) {
        this.orgNumber = orgNumber;
        this.orgName = orgName;
        this.rootOrg = rootOrg;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public boolean isRootOrg() {
        return rootOrg;
    }
}
