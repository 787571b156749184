/* Stand-in for the ERP platform: the SDK, an extension point called after settlement (scheme and records as JSON). */
package kd.sdk.fi.ap.extpoint.settle;

public interface IAfterSettleProcess {
    void afterProcess(String settleSchemeJson, String settleRecordJson);
}
