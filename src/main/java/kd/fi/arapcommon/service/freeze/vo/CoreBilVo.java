/*
 * Holds one business document's settlement org, document type key, primary key and number as a
 * serializable value, with setters that return this for chaining. Identity and lookup use
 * different fields: equals and hashCode depend only on coreBillId, while match compares org, type
 * and number and ignores the id. Hash collections therefore collapse objects that share a
 * coreBillId even when their other fields differ.
 */
package kd.fi.arapcommon.service.freeze.vo;

import java.io.Serializable;
import java.util.Objects;

/**
 * 业务单据值信息
 */
public class CoreBilVo implements Serializable {

    private static final long serialVersionUID = -1491403572450031222L;

    /**
     * 结算组织
     */
    protected Long settleOrgId = 0L;

    /**
     * 业务对象标识
     */
    protected String coreBillType = "";

    /**
     * 业务单据主键
     */
    protected Long coreBillId = 0L;

    /**
     * 业务单据编号
     */
    protected String coreBillNo = "";

    public Long getSettleOrgId() {
        return settleOrgId;
    }

    public CoreBilVo setSettleOrgId(Long settleOrgId) {
        this.settleOrgId = settleOrgId;
        return this;
    }

    public String getCoreBillType() {
        return coreBillType;
    }

    public CoreBilVo setCoreBillType(String coreBillType) {
        this.coreBillType = coreBillType;
        return this;
    }

    public Long getCoreBillId() {
        return coreBillId;
    }

    public CoreBilVo setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
        return this;
    }

    public String getCoreBillNo() {
        return coreBillNo;
    }

    public CoreBilVo setCoreBillNo(String coreBillNo) {
        this.coreBillNo = coreBillNo;
        return this;
    }

    /**
     * 按结算组织、业务对象标识和业务单据编号匹配单据
     */
    public boolean match(Long settleOrgId, String coreBillType, String coreBillNo) {
        // Org ids compare with Objects.equals, so two nulls match. Type and number use this
        // object's own equals, so they must be non-null here or the call throws
        // NullPointerException; null arguments simply give false.
        return Objects.equals(this.settleOrgId, settleOrgId) && this.coreBillType.equals(coreBillType)
                && this.coreBillNo.equals(coreBillNo);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (null == obj || !(obj instanceof CoreBilVo))
            return false;

        CoreBilVo coreBill = (CoreBilVo) obj;

        // Only the primary key counts: two objects with coreBillId 5 but different orgs or numbers
        // are equal, and hashCode follows the same rule.
        return Objects.equals(this.coreBillId, coreBill.coreBillId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(coreBillId);
    }

    @Override
    public String toString() {
        return "CoreBilVo [settleOrgId=" + settleOrgId + ", coreBilltype=" + coreBillType + ", coreBillId=" + coreBillId + ", coreBillNo="
                + coreBillNo + "]";
    }

}
