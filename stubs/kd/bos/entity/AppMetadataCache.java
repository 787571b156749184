/* Stand-in for the ERP platform: the apps' metadata; an app's name comes from the run's settings "appNames"
 * (app id -> name), else it is the app id. */
package kd.bos.entity;

import host.Settings;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.app.AppInfo;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appId) {
        Object name = Settings.get("appNames", appId);
        return new AppInfo(appId, new LocaleString(name == null ? appId : String.valueOf(name)));
    }
}
