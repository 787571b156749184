/*
 * Example of the payables app's part: a bill edit plug-in that, as the payables bill forms do, hands the lookups of the
 * bill's department and profit-center fields to this module's ArApBillBeforeF7SelectListener. The payables app is not
 * here; this example registers the listener on those two fields and does nothing else.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.formplugin.listener.ArApBillBeforeF7SelectListener;

public class ApBillF7FilterPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        for (String key : new String[] {"department", "profitcenter"}) {
            BasedataEdit edit = getControl(key);
            edit.addBeforeF7SelectListener(new ArApBillBeforeF7SelectListener(getModel()));
        }
    }
}
