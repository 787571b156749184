/* Stand-in for the ERP platform: the SDK, an extension point called back when a cash payment bill is paid. */
package kd.sdk.fi.ap.extpoint.payapply;

public interface ICasPayBillPayCallback {
    void afterProcess(Object params);
}
