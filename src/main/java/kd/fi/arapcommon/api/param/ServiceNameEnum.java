/*
 * Lists the services for settling, unsettling, writing off, pushing and related operations. Each
 * constant carries a fixed lowercase string key, which getValue returns.
 */
package kd.fi.arapcommon.api.param;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 结算、反结算、核销等服务名称
 */
@SdkPublic
public enum ServiceNameEnum {
	APPAYSETTLE("appaysettle"),
	APSELFSETTLE("apselfsettle"),
	PAYSELFSETTLE("payselfsettle"),
	APARSETTLE("aparsettle"),
	PAYRECSETTLE("payrecsettle"),
	ARRECSETTLE("arrecsettle"),
	ARSELFSETTLE("arselfsettle"),
	RECSELFSETTLE("recselfsettle"),
	ARAPSETTLE("arapsettle"),
	RECPAYSETTLE("recpaysettle"),
	ARPAYSETTLE("arpaysettle"),
	APRECSETTLE("aprecsettle"),
	ARRECCLAIMSETTLE("arrecclaimsettle"),
	BADDEBTRECOVERY("baddebtrecovery"),
	APUPDATESETTLEDATE("apupdatesettledate"),
	ARUPDATESETTLEDATE("arupdatesettledate"),
	PUSHFINAP("pushfinap"),
	PUSHFINADJUSTAP("pushfinadjustap"),
	PUSHFINADJUSTAR("pushfinadjustar"),
	PUSHBUSAP("pushbusap"),
	BUSAPWOFF("busapwoff"),
	PUSHFINAR("pushfinar"),
	FINARTRANSFER("finartransfer"),
	FINAPTRANSFER("finaptransfer"),
	PUSHBUSAR("pushbusar"),
	BUSARWOFF("busarwoff"),
	INVOICESIGN("invoicesign"),
	FINARWRITEOFF("finarwriteoff"),
	FINAPWRITEOFF("finapwriteoff"),
	REVCFMWRITEOFF("revcfmwritteoff"),
	PUSHAPLIQUIDATION("pushapliquidation"),
	PUSHARLIQUIDATION("pusharliquidation"),
	PUSHPAYAPPLY("pushpayapply"),
	ARUNSETTLE("arunsettle"),
	APUNSETTLE("apunsettle");

	/**
	 * Despite its name, this holds the string passed to the constructor. It is assigned only
	 * there, once per constant.
	 */
	private String intValue;

	ServiceNameEnum(String value) {
		this.intValue = value;
	}

	@SdkDeprecated
	public String getValue() {
		// Callers needing the service key should use this value rather than name(), since the two
		// differ at least in case, as with APPAYSETTLE and appaysettle.
		return intValue;
	}
}
