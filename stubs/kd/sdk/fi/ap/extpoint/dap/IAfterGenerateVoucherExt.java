/* Stand-in for the ERP platform: the SDK, an extension point called after vouchers are generated for bills. */
package kd.sdk.fi.ap.extpoint.dap;

import java.util.Map;

public interface IAfterGenerateVoucherExt {
    void afterGenerateVoucher(String voucherOpValue, String billEntityNumber, Map<Long, Long> billPkMap);
}
