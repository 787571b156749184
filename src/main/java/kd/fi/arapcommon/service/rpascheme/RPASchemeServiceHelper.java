/*
 * Settings shared by the RPA scheme settle service and its record builder.
 */
package kd.fi.arapcommon.service.rpascheme;

import kd.fi.arapcommon.util.StdConfig;

public class RPASchemeServiceHelper {

	/**
	 * After-match mode (config rpasettle.aftermatch exactly "true") groups entries by counterparty
	 * only and compares the rule's match fields per batch; otherwise the match fields are grouping
	 * dimensions of the loaders.
	 */
	public static boolean isAfterMatch() {
		return "true".equals(StdConfig.get("rpasettle.aftermatch"));
	}
}
