/* Stand-in for the ERP platform: a form plug-in base that manages a smart panel control on the form. */
package kd.bos.ext.data.idi.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SmartPanelPlugin extends AbstractFormPlugin {
    /** The key of the smart panel control that this base manages. */
    public static final String SMART_PANEL_KEY = "smartpanelap";

    public String getSmartPanelKey() {
        return SMART_PANEL_KEY;
    }
}
