/* Stand-in for the ERP platform: the SDK extension point asked whether a main and an assisting settle row (as JSON) may settle together. */
package kd.sdk.fi.ap.extpoint.settle;

public interface ISettleMatchExt {
    Boolean match(String mainBillSettleVoJson, String asstBillSettleVoJson, String settleSchemeVoJson);
}
