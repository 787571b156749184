/* Stand-in for the ERP platform: the working view of an open form or list: controls by key (their kinds from the
 * run's layout), the data model, the page cache, and a record of what the form showed the user, for the run to print. */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public class View implements IFormView {
    /** Control kinds a layout may name; a layout may also name a control class in full. */
    private static final Map<String, Class<? extends Control>> KINDS = new LinkedHashMap<>();

    static {
        KINDS.put("control", Control.class);
        KINDS.put("container", Container.class);
        KINDS.put("tab", Tab.class);
        KINDS.put("entrygrid", EntryGrid.class);
        KINDS.put("cardentry", CardEntry.class);
        KINDS.put("field", FieldEdit.class);
        KINDS.put("text", TextEdit.class);
        KINDS.put("button", kd.bos.form.control.Button.class);
        KINDS.put("label", kd.bos.form.control.Label.class);
        KINDS.put("treeview", kd.bos.form.control.TreeView.class);
        KINDS.put("search", kd.bos.form.control.Search.class);
    }

    private final FormShowParameter parameter;
    private final AbstractFormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final List<Object> messages = new ArrayList<>();
    private final List<Object> confirms = new ArrayList<>();
    private final List<ConfirmCallBackListener> waiting = new ArrayList<>();
    private final List<Object> shownForms = new ArrayList<>();
    private final List<String> updates = new ArrayList<>();
    private final IPageCache pageCache = new IPageCache() {
        public void put(String key, String value) {
            cache.put(key, value);
        }

        public String get(String key) {
            return cache.get(key);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };

    /** layout: control key -> kind, or {"type": kind, "items": [keys of the controls it holds]}. */
    public View(FormShowParameter parameter, AbstractFormDataModel model, Map<String, Object> layout) {
        this.parameter = parameter;
        this.model = model;
        if (layout != null) {
            for (Map.Entry<String, Object> c : layout.entrySet()) {
                Object spec = c.getValue();
                String kind = spec instanceof Map ? String.valueOf(((Map<?, ?>) spec).get("type")) : String.valueOf(spec);
                Control control = add(c.getKey(), kindOf(kind));
                Object items = spec instanceof Map ? ((Map<?, ?>) spec).get("items") : null;
                if (items instanceof List) {
                    for (Object item : (List<?>) items) {
                        ((Container) control).getItems().add(getControl(String.valueOf(item)));
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Control> kindOf(String kind) {
        Class<? extends Control> c = KINDS.get(kind.toLowerCase());
        if (c != null) {
            return c;
        }
        try {
            return (Class<? extends Control>) Class.forName(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("unknown control kind " + kind);
        }
    }

    private Control add(String key, Class<? extends Control> kind) {
        Control c = controls.get(key);
        if (c == null || c.getClass() == Control.class && kind != Control.class) {
            try {
                c = kind.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + kind.getName(), e);
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return c;
    }

    public void addPlugin(IFormPlugin plugin) {
        plugins.add(plugin);
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** A control that the layout did not name is an entry grid for an entry of the model, else a plain control. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = add(key, model.getDataEntityType().getProperty(key) instanceof EntryProp ? EntryGrid.class : Control.class);
        }
        return (T) c;
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getControl(key).getStates().put("visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControl(key).getStates().put("enable", enable);
        }
    }

    @Override
    public void updateView(String key) {
        // This stub only records the key for the run's printout, while the platform's view
        // refreshes that control on the client.
        updates.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updates.add(key + "[" + row + "]");
    }

    @Override
    public void showForm(FormShowParameter p) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("formId", p.getFormId());
        if (p instanceof BillShowParameter) {
            f.put("pkId", ((BillShowParameter) p).getPkId());
            f.put("billStatus", ((BillShowParameter) p).getBillStatus());
        }
        if (p instanceof ListShowParameter) {
            // a list shows the stored objects of its bill form that pass its filters
            ListShowParameter list = (ListShowParameter) p;
            java.util.List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
            filters.add(list.getListFilterParameter().getFilter());
            f.put("billFormId", list.getBillFormId());
            f.put("ids", Query.ids(list.getBillFormId(), filters.toArray(new kd.bos.orm.query.QFilter[0])));
        }
        f.put("status", p.getStatus());
        f.put("showType", p.getOpenStyle().getShowType());
        f.put("customParams", p.getCustomParams());
        shownForms.add(f);
    }

    private void message(String type, String text) {
        // Messages are only collected for the view state; no user sees them as on the platform.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("text", text);
        messages.add(m);
    }

    @Override
    public void showMessage(String message) {
        message("message", message);
    }

    @Override
    public void showTipNotification(String message) {
        message("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        message("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        message("success", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("text", message);
        m.put("options", options);
        m.put("callbackId", listener == null ? null : listener.getCallBackId());
        // The confirmation is only recorded; its callback runs when the host calls answer, not
        // when a user closes a dialog as on the platform.
        confirms.add(m);
        if (listener != null) {
            waiting.add(listener);
        }
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames, String customData) {
        // The button names and custom data are ignored in this stub; only the detail text is kept
        // with the recorded confirmation.
        showConfirm(message, options, type, listener);
        ((Map<String, Object>) confirms.get(confirms.size() - 1)).put("detail", detail);
    }

    @Override
    public kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey) {
        return Operations.run(operationKey, model.getDataEntityType().getName(), new kd.bos.dataentity.entity.DynamicObject[] {model.getDataEntity()},
            kd.bos.dataentity.OperateOption.create(), new kd.bos.entity.operate.result.OperationResult());
    }

    /** Host side: the user answers the open confirmation of a callback id. */
    public void answer(String callBackId, MessageBoxResult result) {
        for (ConfirmCallBackListener l : new ArrayList<>(waiting)) {
            if (l.getCallBackId().equals(callBackId)) {
                waiting.remove(l);
                MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
                for (IFormPlugin p : l.getPlugin() == null ? new ArrayList<>(plugins) : java.util.Collections.singletonList(l.getPlugin())) {
                    p.confirmCallBack(e);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no open confirmation " + callBackId);
    }

    /** What the view shows now: values, control states, messages, confirmations, shown forms, page cache. */
    public Map<String, Object> state() {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("values", model.getDataEntity());
        s.put("dataChanged", model.getDataChanged());
        Map<String, Object> states = new LinkedHashMap<>();
        for (Control c : controls.values()) {
            if (!c.getStates().isEmpty()) {
                states.put(c.getKey(), c.getStates());
            }
        }
        s.put("controls", states);
        s.put("updated", updates);
        s.put("messages", messages);
        s.put("confirms", confirms);
        s.put("shownForms", shownForms);
        s.put("pageCache", cache);
        if (returnData != null) {
            s.put("returnData", returnData);
        }
        if (closed) {
            s.put("closed", true);
        }
        if (!clientActions.isEmpty()) {
            s.put("clientActions", clientActions);
        }
        return s;
    }

    private String pageId;
    private IFormView mainView;
    private int formActionsSent;

    @Override
    public IFormView getMainView() {
        return mainView != null ? mainView : Pages.main();
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void sendFormAction(IFormView view) {
        // This only counts the call on the target view, whereas the platform sends that view's
        // pending changes to the client.
        if (view instanceof View) {
            ((View) view).formActionsSent++;
        }
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** Host side: how often the page's changes were sent to the client. */
    public int getFormActionsSent() {
        return formActionsSent;
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public void updateView() {
        updates.add("*");
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            getControl(key).getStates().put("enable[" + row + "]", enable);
        }
    }

    private final List<Object> clientActions = new ArrayList<>();

    /** The client proxy records the actions sent to the client, which the view state prints; the time and user services give nothing more than their type. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            kd.bos.form.IClientViewProxy proxy = (action, params) -> {
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("action", action);
                a.put("params", params);
                clientActions.add(a);
            };
            return (T) proxy;
        }
        if (type == kd.bos.service.ITimeService.class) {
            return (T) new kd.bos.service.ITimeService() {
            };
        }
        if (type == kd.bos.service.IUserService.class) {
            return (T) new kd.bos.service.IUserService() {
            };
        }
        throw new IllegalArgumentException("no view service " + type.getName());
    }

    private Object returnData;
    private boolean closed;

    @Override
    public void returnDataToParent(Object data) {
        // The data is only kept for the view state and is not handed to a parent page as the
        // platform does.
        this.returnData = data;
    }

    @Override
    public void close() {
        // Only a flag is set and the view stays usable, unlike the platform, which closes the
        // page.
        closed = true;
    }
}
