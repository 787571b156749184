/* Stand-in for the ERP platform: the SDK, an extension point setting how workflow approvers are shown. */
package kd.sdk.fi.ap.extpoint.list;

import java.util.List;
import java.util.Map;

public interface IApproverSetting {
    String showApproverCaptionExt();
    Map<String, String> showApproverExt();
    Map<String, String> showApproverExt(List<String> billIds);
}
