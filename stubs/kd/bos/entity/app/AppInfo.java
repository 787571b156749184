/* Stand-in for the ERP platform: an app's id and name. */
package kd.bos.entity.app;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final String id;
    private final LocaleString name;

    public AppInfo(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}
