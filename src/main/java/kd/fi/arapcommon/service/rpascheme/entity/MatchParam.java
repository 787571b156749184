/*
 * Parameters of a match mode. Only the split modes use one: the sign that splits a field value
 * into its parts. The equal mode takes the no-argument constructor and a null sign.
 */
package kd.fi.arapcommon.service.rpascheme.entity;

public class MatchParam {
	private String spiltSign;

	public MatchParam() {
	}

	public MatchParam(String spiltSign) {
		this.spiltSign = spiltSign;
	}

	public String getSpiltSign() {
		return spiltSign;
	}

	@Override
	public String toString() {
		return "MatchParam{spiltSign=" + spiltSign + "}";
	}
}
