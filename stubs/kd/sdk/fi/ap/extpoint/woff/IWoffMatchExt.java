/* Stand-in for the ERP platform: the SDK, an extension point naming further fields write-off matches on. */
package kd.sdk.fi.ap.extpoint.woff;

import java.util.Map;

public interface IWoffMatchExt {
    Map<String, String> moreMatchField(String woffMode, String finEntityCode);
}
