/*
 * Holds one row of an abnormal-data check result, pairing a bill with a journal entry: ids, bill
 * number, source bill, the check item, both dates and both amounts.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

/**
 * 异常数据检查项Vo
 */
public class ErrCheckVo {
	/**
	 * The fields are public as well as exposed through getters and setters, so they can be written
	 * either way. The ids default to 0 and everything else to null.
	 */
	public String billno;
	public long billid;
	public long journalid;
	public String sourcebill;
	public String checkitem;
	/**
	 * Both dates are stored as plain strings, so no date type or format is enforced here.
	 */
	public String billdate;
	public String journalbizdate;
	public BigDecimal billamt;
	public BigDecimal journalamt;

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public long getBillid() {
		return billid;
	}

	public void setBillid(long billid) {
		this.billid = billid;
	}

	public long getJournalid() {
		return journalid;
	}

	public void setJournalid(long journalid) {
		this.journalid = journalid;
	}

	public String getSourcebill() {
		return sourcebill;
	}

	public void setSourcebill(String sourcebill) {
		this.sourcebill = sourcebill;
	}

	public String getCheckitem() {
		return checkitem;
	}

	public void setCheckitem(String checkitem) {
		this.checkitem = checkitem;
	}

	public String getBilldate() {
		return billdate;
	}

	public void setBilldate(String billdate) {
		this.billdate = billdate;
	}

	public String getJournalbizdate() {
		return journalbizdate;
	}

	public void setJournalbizdate(String journalbizdate) {
		this.journalbizdate = journalbizdate;
	}

	public BigDecimal getBillamt() {
		return billamt;
	}

	public void setBillamt(BigDecimal billamt) {
		this.billamt = billamt;
	}

	public BigDecimal getJournalamt() {
		return journalamt;
	}

	public void setJournalamt(BigDecimal journalamt) {
		this.journalamt = journalamt;
	}

}
