/*
 * One match dimension of a settle scheme side: the field whose value groups the entries, the match
 * mode that decides how that value becomes one or more dimension strings, and the mode's
 * parameters (the split sign). Start with New() and chain the setters, since each one returns the
 * same instance.
 */
package kd.fi.arapcommon.service.rpascheme.entity;

public class DimensionMatchInfo {
	private String dimensionKey;
	private String matchMode;
	private MatchParam matchParam = new MatchParam();

	public static DimensionMatchInfo New() {
		return new DimensionMatchInfo();
	}

	public String getDimensionKey() {
		return dimensionKey;
	}

	public DimensionMatchInfo setDimensionKey(String dimensionKey) {
		this.dimensionKey = dimensionKey;
		return this;
	}

	public String getMatchMode() {
		return matchMode;
	}

	public DimensionMatchInfo setMatchMode(String matchMode) {
		this.matchMode = matchMode;
		return this;
	}

	public MatchParam getMatchParam() {
		return matchParam;
	}

	public DimensionMatchInfo setMatchParam(MatchParam matchParam) {
		this.matchParam = matchParam;
		return this;
	}

	@Override
	public String toString() {
		return "DimensionMatchInfo{dimensionKey=" + dimensionKey + ", matchMode=" + matchMode + ", matchParam=" + matchParam + "}";
	}
}
