/*
 * Values of one freeze log row (ap_freezelog) before it is built: the bill's type, number, id,
 * org and counterparty, the freeze state it was set to (businessop), whether the whole bill or
 * one entry changed (oprange), the reason and operation type, and for an entry the entry id and
 * line number.
 */
package kd.fi.arapcommon.vo;

public class FreezeLogVo {
	private String billType;
	private String billNo;
	private String asstactType;
	private Long asstactId;
	private Long org;
	private String billId;
	private String businessOp;
	private String opRange;
	private String freezeReason;
	private String opType;
	private String billEntryId;
	private Integer lineNo;

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getAsstactType() {
		return asstactType;
	}

	public void setAsstactType(String asstactType) {
		this.asstactType = asstactType;
	}

	public Long getAsstactId() {
		return asstactId;
	}

	public void setAsstactId(Long asstactId) {
		this.asstactId = asstactId;
	}

	public Long getOrg() {
		return org;
	}

	public void setOrg(Long org) {
		this.org = org;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getBusinessOp() {
		return businessOp;
	}

	public void setBusinessOp(String businessOp) {
		this.businessOp = businessOp;
	}

	public String getOpRange() {
		return opRange;
	}

	public void setOpRange(String opRange) {
		this.opRange = opRange;
	}

	public String getFreezeReason() {
		return freezeReason;
	}

	public void setFreezeReason(String freezeReason) {
		this.freezeReason = freezeReason;
	}

	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}

	public String getBillEntryId() {
		return billEntryId;
	}

	public void setBillEntryId(String billEntryId) {
		this.billEntryId = billEntryId;
	}

	public Integer getLineNo() {
		return lineNo;
	}

	public void setLineNo(Integer lineNo) {
		this.lineNo = lineNo;
	}
}
