/*
 * Input of a settlement without assigned amounts: the settle org and settle type, the main and
 * assisting bill entities with the ids of the bills to settle, the match restrictions (only bills
 * linked by conversion, only by core bill, only by contract), whether currencies may differ, and
 * an optional match service class that pairs the rows.
 */
package kd.fi.arapcommon.api.param;

import java.io.Serializable;
import java.util.Set;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class NoAssignSettleParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private long orgId;
    private String settleType;
    private String mainEntity;
    private String asstEntity;
    private Set<Long> mainBillIds;
    private Set<Long> asstBillIds;
    private boolean onlyByBotp;
    private boolean onlyByCoreBill;
    private boolean onlyByConBill;
    private boolean diffCurrencySettle;
    private String matchServiceClass;

    public NoAssignSettleParam(long orgId, String settleType) {
        this.orgId = orgId;
        this.settleType = settleType;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getSettleType() {
        return settleType;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
    }

    public String getAsstEntity() {
        return asstEntity;
    }

    public void setAsstEntity(String asstEntity) {
        this.asstEntity = asstEntity;
    }

    public Set<Long> getMainBillIds() {
        return mainBillIds;
    }

    public void setMainBillIds(Set<Long> mainBillIds) {
        this.mainBillIds = mainBillIds;
    }

    public Set<Long> getAsstBillIds() {
        return asstBillIds;
    }

    public void setAsstBillIds(Set<Long> asstBillIds) {
        this.asstBillIds = asstBillIds;
    }

    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }

    public void setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }

    public boolean isOnlyByCoreBill() {
        return onlyByCoreBill;
    }

    public void setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
    }

    public boolean isOnlyByConBill() {
        return onlyByConBill;
    }

    public void setOnlyByConBill(boolean onlyByConBill) {
        this.onlyByConBill = onlyByConBill;
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    public String getMatchServiceClass() {
        return matchServiceClass;
    }

    public void setMatchServiceClass(String matchServiceClass) {
        this.matchServiceClass = matchServiceClass;
    }
}
