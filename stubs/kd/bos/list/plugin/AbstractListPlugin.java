/* Stand-in for the ERP platform: the base of list plug-ins: a form plug-in whose view is a list view, with the list's
 * events (operations before and after they run, toolbar item clicks, closed forms) empty. */
package kd.bos.list.plugin;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements ItemClickListener {
    @Override
    public IListView getView() {
        return (IListView) super.getView();
    }

    /** Makes this plug-in hear the clicks on the items of the given toolbars. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            ((host.ListView) getView()).addItemClickListener(key, this);
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }
}
