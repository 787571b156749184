/*
 * Carries the options of one manual settlement run: scheme flags, an organisation key, a
 * settlement entry value and date, and four dimension flags. It is a plain holder with no
 * validation. Every flag starts false, settleEntryParam starts at 0, and orgPk and settleDate
 * start null.
 */
package kd.fi.arapcommon.vo;

import java.util.Date;

import kd.sdk.annotation.SdkDeprecated;

public class ManualSettleParam {

	// 核销方案
	private boolean total;
	private boolean asstAndCurSame;
	private boolean settleSelfFirst;
	private boolean singleSettle;
	private boolean diffCurrencySettle;
	/**
	 * Typed as Object, so the key's type depends on whoever sets it, and readers must cast it.
	 */
	private Object orgPk;
	/**
	 * Starts at 0 when never set, which cannot be told apart from an explicit 0.
	 */
	private int settleEntryParam;
	private Date settleDate;

	/**
	 * The only and priority flags for each side are stored as independent booleans, and nothing
	 * here stops both from being true at the same time.
	 */
	private boolean onlyByRecDim;
	private boolean priorityByRecDim;
	private boolean onlyByPayDim;
	private boolean priorityByPayDim;

	public boolean isTotal() {
		return total;
	}

	@SdkDeprecated
	public void setTotal(boolean total) {
		this.total = total;
	}

	public boolean isAsstAndCurSame() {
		return asstAndCurSame;
	}

	public void setAsstAndCurSame(boolean asstAndCurSame) {
		this.asstAndCurSame = asstAndCurSame;
	}

	public boolean isSettleSelfFirst() {
		return settleSelfFirst;
	}

	@SdkDeprecated
	public void setSettleSelfFirst(boolean settleSelfFirst) {
		this.settleSelfFirst = settleSelfFirst;
	}

	public boolean isSingleSettle() {
		return singleSettle;
	}

	@SdkDeprecated
	public void setSingleSettle(boolean singleSettle) {
		this.singleSettle = singleSettle;
	}

	public boolean isDiffCurrencySettle() {
		return diffCurrencySettle;
	}

	@SdkDeprecated
	public void setDiffCurrencySettle(boolean diffCurrencySettle) {
		this.diffCurrencySettle = diffCurrencySettle;
	}

	public Object getOrgPk() {
		return orgPk;
	}

	@SdkDeprecated
	public void setOrgPk(Object orgPk) {
		this.orgPk = orgPk;
	}

	public int getSettleEntryParam() {
		return settleEntryParam;
	}

	@SdkDeprecated
	public void setSettleEntryParam(int settleEntryParam) {
		this.settleEntryParam = settleEntryParam;
	}

	public Date getSettleDate() {
		return settleDate;
	}

	@SdkDeprecated
	public void setSettleDate(Date settleDate) {
		this.settleDate = settleDate;
	}

	public boolean isOnlyByRecDim() {
		return onlyByRecDim;
	}

	public void setOnlyByRecDim(boolean onlyByRecDim) {
		this.onlyByRecDim = onlyByRecDim;
	}

	public boolean isPriorityByRecDim() {
		return priorityByRecDim;
	}

	public void setPriorityByRecDim(boolean priorityByRecDim) {
		this.priorityByRecDim = priorityByRecDim;
	}

	public boolean isOnlyByPayDim() {
		return onlyByPayDim;
	}

	public void setOnlyByPayDim(boolean onlyByPayDim) {
		this.onlyByPayDim = onlyByPayDim;
	}

	public boolean isPriorityByPayDim() {
		return priorityByPayDim;
	}

	public void setPriorityByPayDim(boolean priorityByPayDim) {
		this.priorityByPayDim = priorityByPayDim;
	}

}
