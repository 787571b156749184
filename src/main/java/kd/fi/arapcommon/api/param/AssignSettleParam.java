/*
 * Input of a settlement with assigned amounts: the settle org, the settle type, whether the
 * amounts are given per bill (byhead) or per bill entry (byentry, see SettleDetailTypeEnum), the
 * main and assisting bill entities with their detail lists, whether currencies may differ, and an
 * optional match service class that pairs the details. refundByBotp makes the bill helpers take
 * unsettled rather than unlocked amounts as the settleable amount.
 */
package kd.fi.arapcommon.api.param;

import java.io.Serializable;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AssignSettleParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private long orgId;
    private String settleType;
    private String settleDetailType;
    private String mainEntity;
    private String asstEntity;
    private List<SettleDetailParam> mainDetailParamList;
    private List<SettleDetailParam> asstDetailParamList;
    private boolean diffCurrencySettle;
    private String matchServiceClass;
    private boolean refundByBotp;

    public AssignSettleParam(long orgId, String settleType, String settleDetailType) {
        this.orgId = orgId;
        this.settleType = settleType;
        this.settleDetailType = settleDetailType;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getSettleType() {
        return settleType;
    }

    public String getSettleDetailType() {
        return settleDetailType;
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

    public List<SettleDetailParam> getMainDetailParamList() {
        return mainDetailParamList;
    }

    public void setMainDetailParamList(List<SettleDetailParam> mainDetailParamList) {
        this.mainDetailParamList = mainDetailParamList;
    }

    public List<SettleDetailParam> getAsstDetailParamList() {
        return asstDetailParamList;
    }

    public void setAsstDetailParamList(List<SettleDetailParam> asstDetailParamList) {
        this.asstDetailParamList = asstDetailParamList;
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

    public boolean isRefundByBotp() {
        return refundByBotp;
    }

    public void setRefundByBotp(boolean refundByBotp) {
        this.refundByBotp = refundByBotp;
    }
}
