/* Stand-in for the ERP platform: extension point called back once an invoice has been issued for receivable bills; the
 * argument is the callback data as JSON text. */
package kd.sdk.fi.ar.extpoint.invoice;

public interface IInvIssueCallback {
    void afterProcess(String callBackVoJson);
}
