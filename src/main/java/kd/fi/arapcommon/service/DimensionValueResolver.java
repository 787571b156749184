/*
 * Turns one field value of a bill entry into the dimension strings it is grouped under. An equal
 * match gives the value's text as it is; a split match cuts the text at every split sign and gives
 * each non-blank part once, trimmed, in order. A base data value gives its id. A value with no
 * text, or a split value with only blank parts, gives no strings, so it adds nothing to the
 * joined dimension key.
 */
package kd.fi.arapcommon.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.rpascheme.entity.MatchStrategyEnum;

public class DimensionValueResolver {

	public static String[] loadValues(Params params, Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		String text = value == null ? "" : value.toString();
		if (!MatchStrategyEnum.isNeedSplit(params.getMatchMode()) || params.getSplitSign() == null || params.getSplitSign().isEmpty()) {
			return text.isEmpty() ? new String[0] : new String[] { text };
		}
		Set<String> parts = new LinkedHashSet<>(4);
		int from = 0;
		String sign = params.getSplitSign();
		while (from <= text.length()) {
			int at = text.indexOf(sign, from);
			String part = (at < 0 ? text.substring(from) : text.substring(from, at)).trim();
			if (!part.isEmpty()) {
				parts.add(part);
			}
			if (at < 0) {
				break;
			}
			from = at + sign.length();
		}
		return parts.toArray(new String[0]);
	}

	/**
	 * The match mode of a dimension (see MatchStrategyEnum) and the sign its split modes cut
	 * values at.
	 */
	public static class Params {
		private final String matchMode;
		private final String splitSign;

		public Params(String matchMode, String splitSign) {
			this.matchMode = matchMode;
			this.splitSign = splitSign;
		}

		public String getMatchMode() {
			return matchMode;
		}

		public String getSplitSign() {
			return splitSign;
		}
	}
}
