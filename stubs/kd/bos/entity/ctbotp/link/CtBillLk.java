/* Stand-in for the ERP platform: one link of a cross-tenant sync: the source bill in its tenant and the target bill made from it. */
package kd.bos.entity.ctbotp.link;

public class CtBillLk {
    private final String sTenantCode;
    private final String sAccountId;
    private final String sEntityKey;
    private final long sBillId;
    private final long tBillId;

    public CtBillLk(String sTenantCode, String sAccountId, String sEntityKey, long sBillId, long tBillId) {
        this.sTenantCode = sTenantCode;
        this.sAccountId = sAccountId;
        this.sEntityKey = sEntityKey;
        this.sBillId = sBillId;
        this.tBillId = tBillId;
    }

    public String getsTenantCode() {
        return sTenantCode;
    }

    public String getsAccountId() {
        return sAccountId;
    }

    public String getsEntityKey() {
        return sEntityKey;
    }

    public long getSBillId() {
        return sBillId;
    }

    public long getTBillId() {
        return tBillId;
    }
}
