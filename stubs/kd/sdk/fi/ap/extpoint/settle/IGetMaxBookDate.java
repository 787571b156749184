/* Stand-in for the ERP platform: the SDK, an extension point giving the latest book date of bills. */
package kd.sdk.fi.ap.extpoint.settle;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface IGetMaxBookDate {
    Date getMaxBookDate(Map<String, Set<Long>> billIdsMap, Date maxDate);
}
