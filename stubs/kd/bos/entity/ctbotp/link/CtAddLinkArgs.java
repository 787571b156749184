/* Stand-in for the ERP platform: links to add between bills of two collaboration tenants: both sides' tenant, account,
 * entity and table, and the linked rows. */
package kd.bos.entity.ctbotp.link;

import java.util.ArrayList;
import java.util.List;

public class CtAddLinkArgs {
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private Long sTableId;
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private Long tTableId;
    private List<CtLinkItem> ctLinkItems = new ArrayList<>();

    public String getsTenantCode() {
        return sTenantCode;
    }

    public void setsTenantCode(String sTenantCode) {
        this.sTenantCode = sTenantCode;
    }

    public String getsAccountId() {
        return sAccountId;
    }

    public void setsAccountId(String sAccountId) {
        this.sAccountId = sAccountId;
    }

    public String getsEntityKey() {
        return sEntityKey;
    }

    public void setsEntityKey(String sEntityKey) {
        this.sEntityKey = sEntityKey;
    }

    public Long getsTableId() {
        return sTableId;
    }

    public void setsTableId(Long sTableId) {
        this.sTableId = sTableId;
    }

    public String gettTenantCode() {
        return tTenantCode;
    }

    public void settTenantCode(String tTenantCode) {
        this.tTenantCode = tTenantCode;
    }

    public String gettAccountId() {
        return tAccountId;
    }

    public void settAccountId(String tAccountId) {
        this.tAccountId = tAccountId;
    }

    public String gettEntityKey() {
        return tEntityKey;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }

    public Long gettTableId() {
        return tTableId;
    }

    public void settTableId(Long tTableId) {
        this.tTableId = tTableId;
    }

    public List<CtLinkItem> getCtLinkItems() {
        return ctLinkItems;
    }

    public void setCtLinkItems(List<CtLinkItem> ctLinkItems) {
        this.ctLinkItems = ctLinkItems;
    }
}
