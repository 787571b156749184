/* Stand-in for the ERP platform: one cross-tenant link found by a link query: the downstream (target) bill and its entity. */
package kd.bos.entity.ctbotp.apiresponse;

public class CtBillLkRes {
    private final String tEntityKey;
    private final Long tBillId;

    public CtBillLkRes(String tEntityKey, Long tBillId) {
        this.tEntityKey = tEntityKey;
        this.tBillId = tBillId;
    }

    public String gettEntityKey() {
        return tEntityKey;
    }

    public Long gettBillId() {
        return tBillId;
    }
}
