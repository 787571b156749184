/* Stand-in for the ERP platform: the user's session, which finds its open pages by page id. */
package kd.bos.mvc;

import host.Pages;
import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page, as it stands, without running its plug-ins; null when no such page is open. */
    public IFormView getViewNoPlugin(String pageId) {
        return Pages.get(pageId);
    }
}
