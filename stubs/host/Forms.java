/* Stand-in for the ERP platform: the host's part in a run of kind "form": opens the form with its plug-ins and data
 * model, fires the life-cycle events the platform fires, then the listed user events in order, and gives back the view state. */
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;

/**
 * Builds a show parameter and a data model. With a pk, these are a bill parameter in EDIT status
 * and a copy of the stored object; without one, they are ADDNEW and a new object whose defaults
 * are set between beginInit and endInit and then marked unchanged. The job's plug-ins are bound to
 * the view and listen to property changes. They get preOpenForm first and, unless it is cancelled,
 * initialize, registerListener, afterCreateNewData (new objects only), beforeBindData,
 * afterBindData, a report query, and then the job's events in order through fire. A runtime
 * exception ends the run and comes back with the view state, tagged with where it happened
 * ("open", "query" or "event i"). Events sent through tell reach only plug-ins that extend
 * AbstractFormPlugin.
 */
public final class Forms {
    private Forms() {
    }

    /** run: form, entity (default: the form id), pk (absent: a new object), defaults (a new object's field values),
     *  status, params, plugins, controls (default: settings forms.FORM.controls), events. A form whose opening a plug-in
     *  cancels gives {cancelled, cancelMessage}. */
    @SuppressWarnings("unchecked")
    public static Object run(JSONObject run) {
        String formId = run.getString("form");
        String entity = run.getString("entity") == null ? formId : run.getString("entity");
        Object pk = run.get("pk") == null ? null : Store.key(run.get("pk"));
        FormShowParameter parameter = pk == null ? new FormShowParameter() : new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(run.getString("status") != null ? OperationStatus.valueOf(run.getString("status"))
            : pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (pk != null) {
            ((BillShowParameter) parameter).setPkId(pk);
        }
        parameter.setAppId(run.getString("app"));
        if (run.getJSONObject("params") != null) {
            parameter.getCustomParams().putAll(run.getJSONObject("params"));
        }
        MainEntityType type = Meta.type(entity);
        DynamicObject data;
        if (pk == null) {
            data = new DynamicObject(type);
        } else {
            DynamicObject stored = Store.get(entity, pk);
            if (stored == null) {
                throw new IllegalArgumentException("no " + entity + " " + pk + " in the store");
            }
            data = Store.copy(stored);
        }
        AbstractFormDataModel model = new BillModel(type, data);
        JSONObject defaults = run.getJSONObject("defaults");
        if (pk == null && defaults != null) {
            // the default values the form's design gives its fields (checkboxes, combos)
            model.beginInit();
            defaults.forEach(model::setValue);
            model.endInit();
            model.setDataChanged(false);
        }
        Object layout = run.get("controls") != null ? run.get("controls") : Settings.get("forms", formId, "controls");
        View view = "report".equals(run.getString("kind")) ? new ReportView(parameter, model, (Map<String, Object>) layout)
            : new View(parameter, model, (Map<String, Object>) layout);
        view.setPageId(formId);
        for (String name : strings(run.getJSONArray("plugins"))) {
            IFormPlugin plugin = Settings.instance(name, IFormPlugin.class);
            plugin.setView(view);
            model.addPropertyChangedListener(plugin::propertyChanged);
            view.addPlugin(plugin);
        }
        Map<String, Object> out = null;
        String at = "open";
        try {
            EventObject e = new EventObject(view);
            PreOpenFormEventArgs open = new PreOpenFormEventArgs(parameter);
            for (IFormPlugin p : view.getPlugins()) {
                p.preOpenForm(open);
            }
            if (open.isCancel()) {
                // the form does not open: the user sees the cancel message
                out = view.state();
                out.put("cancelled", open.getCancelMessage());
                return out;
            }
            for (IFormPlugin p : view.getPlugins()) {
                p.initialize();
            }
            for (IFormPlugin p : view.getPlugins()) {
                p.registerListener(e);
            }
            if (pk == null) {
                for (IFormPlugin p : view.getPlugins()) {
                    p.afterCreateNewData(e);
                }
            }
            for (IFormPlugin p : view.getPlugins()) {
                p.beforeBindData(e);
            }
            for (IFormPlugin p : view.getPlugins()) {
                p.afterBindData(e);
            }
            if (view instanceof ReportView) {
                at = "query";
                ((ReportView) view).query(run);
            }
            JSONArray events = run.getJSONArray("events");
            for (int i = 0; events != null && i < events.size(); i++) {
                at = "event " + i;
                fire(view, events.getJSONObject(i));
            }
        } catch (RuntimeException ex) {
            out = view.state();
            out.put("error", at + ": " + ex);
            ex.printStackTrace();
        }
        return out != null ? out : view.state();
    }

    /** The data model of an opened form. */
    private static final class BillModel extends AbstractFormDataModel implements IBillModel {
        BillModel(MainEntityType type, DynamicObject data) {
            super(type, data);
        }
    }

    /** One user event: click, setValue, postBack, tabSelect, rowClick, select, hyperlink, itemClick, f7 (on a filter grid: of its
     *  field), closed (a shown form closes: actionId, returnData), confirm. */
    private static void fire(View view, JSONObject ev) {
        String key = ev.getString("key");
        int row = ev.containsKey("row") ? ev.getIntValue("row") : -1;
        switch (ev.getString("event")) {
            case "click":
                view.getControl(key).fireClick();
                break;
            case "setValue":
                focus(view, key, row);
                view.getModel().setValue(key, ev.get("value"), row);
                break;
            case "postBack": {
                focus(view, key, row);
                BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(view, key, row, ev.get("value"));
                for (IFormPlugin p : view.getPlugins()) {
                    p.beforeFieldPostBack(e);
                }
                if (!e.isCancel()) {
                    view.getModel().setValue(key, ev.get("value"), row);
                }
                break;
            }
            case "select":
                view.<EntryGrid>getControl(key).selectRows(ev.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray());
                break;
            case "itemClick":
                view.getControl(key).fireItemClick(ev.getString("item"));
                break;
            case "f7":
                if (view.getControl(key) instanceof FilterGrid) {
                    // the lookup of a field in a row of a filter grid
                    view.<FilterGrid>getControl(key).fireBeforeF7Select(ev.getString("field"));
                } else {
                    view.<BasedataEdit>getControl(key).fireBeforeF7Select(row, ev.getJSONObject("params"));
                }
                break;
            case "tabSelect":
                view.<Tab>getControl(key).fireTabSelect(ev.getString("tab"));
                break;
            case "rowClick":
                focus(view, key, row);
                view.<EntryGrid>getControl(key).fireRowClick(row);
                break;
            case "hyperlink":
                view.<EntryGrid>getControl(key).fireHyperLinkClick(ev.getString("field"), row);
                break;
            case "closed": {
                kd.bos.form.events.ClosedCallBackEvent closed = new kd.bos.form.events.ClosedCallBackEvent(view, ev.getString("actionId"), ev.get("returnData"));
                tell(view, p -> p.closedCallBack(closed));
                break;
            }
            case "nodeClick":
                view.<kd.bos.form.control.TreeView>getControl(key).fireNodeClick(ev.getString("node"));
                break;
            case "search":
                view.<kd.bos.form.control.Search>getControl(key).fireSearch(ev.getString("text"));
                break;
            case "custom": {
                kd.bos.form.events.CustomEventArgs custom = new kd.bos.form.events.CustomEventArgs(view, ev.getString("name"), ev.getString("args"));
                tell(view, p -> p.customEvent(custom));
                break;
            }
            case "addRow": {
                // the user adds a row to an entry (key), with the given field values
                int at = view.getModel().createNewEntryRow(key);
                focus(view, key, at);
                if (ev.getJSONObject("values") != null) {
                    ev.getJSONObject("values").forEach((f, v) -> view.getModel().setValue(f, v, at));
                }
                kd.bos.entity.datamodel.events.AfterAddRowEventArgs e = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
                    (kd.bos.entity.property.EntryProp) view.getModel().getDataEntityType().getProperty(key),
                    new kd.bos.entity.datamodel.RowDataEntity[] {new kd.bos.entity.datamodel.RowDataEntity(at)});
                tell(view, p -> p.afterAddRow(e));
                break;
            }
            case "deleteRow": {
                // the user deletes rows of an entry (key); a plug-in may cancel
                int[] rows = ev.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray();
                kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(
                    (kd.bos.entity.property.EntryProp) view.getModel().getDataEntityType().getProperty(key), rows);
                tell(view, p -> p.beforeDeleteRow(e));
                if (!e.isCancel()) {
                    view.getModel().deleteEntryRows(key, rows);
                }
                break;
            }
            case "confirm":
                view.answer(ev.getString("callbackId"), MessageBoxResult.valueOf(ev.getString("result")));
                break;
            default:
                throw new IllegalArgumentException("unknown form event " + ev.getString("event"));
        }
    }

    /** Tells each form plug-in of an event. */
    private static void tell(View view, Consumer<AbstractFormPlugin> event) {
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractFormPlugin) {
                event.accept((AbstractFormPlugin) p);
            }
        }
    }

    /** The user's edit or click on a row makes it the current row of the entry that holds the field (or is the key). */
    private static void focus(View view, String key, int row) {
        view.getModel().setEntryCurrentRowIndex(Meta.entryOf(view.getModel().getDataEntityType(), key), row);
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            out.add(a.getString(i));
        }
        return out;
    }
}
