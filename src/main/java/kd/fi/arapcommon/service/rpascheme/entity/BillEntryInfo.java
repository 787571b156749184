/*
 * One bill entry found by an RPA bill data loader: the bill id, the entry id and the sign of the
 * entry's unsettled amount (1, -1, or 0 for nothing left or no amount).
 */
package kd.fi.arapcommon.service.rpascheme.entity;

public class BillEntryInfo {
	private final Long id;
	private final Long entryId;
	private final int amtSign;

	public BillEntryInfo(Long id, Long entryId, int amtSign) {
		this.id = id;
		this.entryId = entryId;
		this.amtSign = amtSign;
	}

	public Long getId() {
		return id;
	}

	public Long getEntryId() {
		return entryId;
	}

	public int getAmtSign() {
		return amtSign;
	}

	@Override
	public String toString() {
		return "BillEntryInfo{id=" + id + ", entryId=" + entryId + ", amtSign=" + amtSign + "}";
	}
}
