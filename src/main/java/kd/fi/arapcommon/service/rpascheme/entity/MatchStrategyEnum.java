/*
 * Match relations of a scheme rule's match-field rows, by the value the rule stores in
 * "matchrelation": "0" compares the whole values, "1" and "2" split the values by the row's split
 * sign and match when a part is shared (the main value containing the other's, or contained in
 * it). Only the split relations take a split sign.
 */
package kd.fi.arapcommon.service.rpascheme.entity;

public enum MatchStrategyEnum {
	EQUAL("0"),
	CONTAIN("1"),
	CONTAINED("2");

	private final String matchMode;

	MatchStrategyEnum(String matchMode) {
		this.matchMode = matchMode;
	}

	public String getMatchMode() {
		return matchMode;
	}

	/**
	 * True for the relations whose values are split by a sign; an unknown or null mode is
	 * compared whole.
	 */
	public static boolean isNeedSplit(String matchMode) {
		return CONTAIN.matchMode.equals(matchMode) || CONTAINED.matchMode.equals(matchMode);
	}
}
