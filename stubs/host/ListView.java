/* Stand-in for the ERP platform: the working view of an open bill list: a form view over the listed bill's entity with
 * the selected rows; its operations run on the selection between the plug-ins' before and after events. */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public class ListView extends View implements IListView {
    private final String billFormId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final Map<String, List<ItemClickListener>> itemClickListeners = new LinkedHashMap<>();
    private final List<Object> operations = new ArrayList<>();
    private final List<CloseCallBack> callBacks = new ArrayList<>();
    private boolean loading;

    public ListView(FormShowParameter parameter, AbstractFormDataModel model, Map<String, Object> layout, String billFormId) {
        super(parameter, model, layout);
        this.billFormId = billFormId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public void showLoading(LocaleString message) {
        // The message is ignored and only a flag is set, which state reports under "loading"; the
        // platform instead shows a loading mask with that text on the client.
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    @Override
    public void showSuccessNotification(String message, int milliseconds) {
        // The duration is ignored in this stub, which passes on only the message; the platform
        // keeps the notification up for the given number of milliseconds.
        showSuccessNotification(message);
    }

    /** Runs the operation as the user's click would: before (a plug-in may cancel), the operation on the selected bills, after. */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("operation", operationKey);
        operations.add(record);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new AbstractOperate(operationKey));
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeDoOperation(before);
            }
        }
        if (before.isCancel()) {
            record.put("cancelled", true);
            return null;
        }
        // A refresh here runs nothing and reloads no rows, giving an empty result, unlike the
        // platform, where refresh reloads the list; any other key runs on the primary keys of the
        // selected bills.
        OperationResult result = "refresh".equals(operationKey) ? new OperationResult()
            : Operations.run(operationKey, billFormId, selectedRows.getPrimaryKeyValues(), OperateOption.create());
        record.put("successPkIds", result.getSuccessPkIds());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operationKey, result);
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).afterDoOperation(after);
            }
        }
        return result;
    }

    @Override
    public void showForm(FormShowParameter p) {
        super.showForm(p);
        if (p.getCloseCallBack() != null) {
            callBacks.add(p.getCloseCallBack());
        }
    }

    /** Whether a form shown by this list reports its close to the plug-in under the action id. */
    public boolean shownWith(String actionId, Object plugin) {
        return callBacks.stream().anyMatch(c -> actionId.equals(c.getActionId()) && c.getPlugin() == plugin);
    }

    public void addItemClickListener(String key, ItemClickListener listener) {
        itemClickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    /** Host side: the user clicks an item of a toolbar. */
    public void fireItemClick(String key, String itemKey) {
        for (ItemClickListener l : itemClickListeners.getOrDefault(key, new ArrayList<>())) {
            l.itemClick(new ItemClickEvent(getControl(key), itemKey));
        }
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> s = super.state();
        s.remove("values");
        s.remove("dataChanged");
        s.put("operations", operations);
        s.put("loading", loading);
        return s;
    }
}
