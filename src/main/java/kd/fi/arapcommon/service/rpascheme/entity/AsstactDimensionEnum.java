/*
 * The counterparty of each settle bill type as a dimension selector: the field holding the
 * counterparty id, selected under the name "asstactid" that the loaders read the counterparty
 * from. Finance bills and receipt bills keep it in asstact, cashier payments in payee, cashier
 * receipts in payer.
 */
package kd.fi.arapcommon.service.rpascheme.entity;

public enum AsstactDimensionEnum {
	AR_FINARBILL("ar_finarbill", "asstact.id as asstactid"),
	AP_FINAPBILL("ap_finapbill", "asstact.id as asstactid"),
	AR_RECEIVEDBILL("ar_receivedbill", "asstact.id as asstactid"),
	AP_PAIDBILL("ap_paidbill", "payee.id as asstactid"),
	CAS_RECBILL("cas_recbill", "payer as asstactid"),
	CAS_PAYBILL("cas_paybill", "payee as asstactid");

	private final String billKey;
	private final String asstactKey;

	AsstactDimensionEnum(String billKey, String asstactKey) {
		this.billKey = billKey;
		this.asstactKey = asstactKey;
	}

	/**
	 * The counterparty selector of the bill type, or null for a bill type without one.
	 */
	public static String getAsstactKey(String billKey) {
		for (AsstactDimensionEnum value : values()) {
			if (value.billKey.equals(billKey)) {
				return value.asstactKey;
			}
		}
		return null;
	}
}
