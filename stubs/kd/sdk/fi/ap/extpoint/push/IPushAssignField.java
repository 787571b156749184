/* Stand-in for the ERP platform: the SDK, an extension point naming further fields a push assigns. */
package kd.sdk.fi.ap.extpoint.push;

import java.util.List;
import java.util.Map;

public interface IPushAssignField {
    Map<String, List<String>> getAfterPushAssignField();
}
