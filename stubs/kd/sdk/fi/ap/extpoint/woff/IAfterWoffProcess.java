/* Stand-in for the ERP platform: the SDK, an extension point called after bills are written off. */
package kd.sdk.fi.ap.extpoint.woff;

import java.util.List;
import java.util.Set;

public interface IAfterWoffProcess {
    void afterProcess(boolean isWoff, String woffMode, Set<Long> finBillIds, Set<Long> srcBusBillIds, List<Object> woffBillIds);
}
