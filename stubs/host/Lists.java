/* Stand-in for the ERP platform: the host's part in a run of kind "list": opens a bill list with its plug-ins and the
 * selected bills, fires the user events in order (operation, itemClick, closed) and gives back the list view's state. */
package host;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public final class Lists {
    private Lists() {
    }

    /** run: form (the list form id), entity (the listed bill), plugins, selected (bill ids), controls, events. */
    @SuppressWarnings("unchecked")
    public static Object run(JSONObject run) {
        String entity = run.getString("entity");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(run.getString("form") == null ? "bos_list" : run.getString("form"));
        parameter.setBillFormId(entity);
        AbstractFormDataModel model = new AbstractFormDataModel(Meta.type(entity), new DynamicObject(Meta.type(entity))) {
        };
        ListView view = new ListView(parameter, model, (Map<String, Object>) run.get("controls"), entity);
        JSONArray selected = run.getJSONArray("selected");
        for (int i = 0; selected != null && i < selected.size(); i++) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(Store.key(selected.get(i)));
            view.getSelectedRows().add(row);
        }
        for (Object name : run.getJSONArray("plugins")) {
            IFormPlugin plugin = Settings.instance(String.valueOf(name), IFormPlugin.class);
            plugin.setView(view);
            view.addPlugin(plugin);
        }
        String at = "open";
        try {
            EventObject e = new EventObject(view);
            for (IFormPlugin p : view.getPlugins()) {
                p.preOpenForm(new PreOpenFormEventArgs(parameter));
                p.initialize();
                p.registerListener(e);
            }
            JSONArray events = run.getJSONArray("events");
            for (int i = 0; events != null && i < events.size(); i++) {
                at = "event " + i;
                fire(view, events.getJSONObject(i));
            }
        } catch (RuntimeException ex) {
            Map<String, Object> out = view.state();
            out.put("error", at + ": " + ex);
            return out;
        }
        return view.state();
    }

    /** operation {key}; itemClick {key: toolbar, item}; closed {actionId, returnData}: the form shown with that close
     *  callback closes, returning the data. */
    private static void fire(ListView view, JSONObject ev) {
        switch (ev.getString("event")) {
            case "operation":
                view.invokeOperation(ev.getString("key"));
                break;
            case "itemClick":
                view.fireItemClick(ev.getString("key"), ev.getString("item"));
                break;
            case "closed": {
                String actionId = ev.getString("actionId");
                ClosedCallBackEvent closed = new ClosedCallBackEvent(view, actionId, ev.get("returnData"));
                for (IFormPlugin p : view.getPlugins()) {
                    if (p instanceof AbstractListPlugin && view.shownWith(actionId, p)) {
                        ((AbstractListPlugin) p).closedCallBack(closed);
                    }
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown list event " + ev.getString("event"));
        }
    }
}
