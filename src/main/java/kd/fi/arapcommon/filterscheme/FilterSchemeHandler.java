/*
 * The filter schemes of a query form such as manual settlement: a user saves the form's query
 * state under a name (field schemename) and picks it again from the field schemes. Schemes are
 * the user's own, kept per form in the user's settings (key filterscheme.<form id>) as a JSON list
 * of name, default flag and the state the form's callback gave. A scheme's state is a JSON object
 * of field values (org, settlerelation, asstactvalue) and of filter grid conditions (mainfilter on
 * mainfiltergrid, asstfilter on asstfiltergrid). Before binding, the default scheme's field values
 * are set, so the filter grids are built for its relation; picking a scheme sets its values and
 * conditions. The operations addscheme, savescheme, deletescheme, setdefault and canceldefault
 * change the list.
 */
package kd.fi.arapcommon.filterscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

public class FilterSchemeHandler {

    private static final String[] FIELDS = {"org", "settlerelation", "asstactvalue"};
    private static final String[][] GRIDS = {{"mainfilter", "mainfiltergrid"}, {"asstfilter", "asstfiltergrid"}};

    private final String opKey;
    private final IFilterSchemeCallBack callBack;
    private final IFormView view;

    public FilterSchemeHandler(IFormView view) {
        this(null, null, view);
    }

    public FilterSchemeHandler(String opKey, IFilterSchemeCallBack callBack, IFormView view) {
        this.opKey = opKey;
        this.callBack = callBack;
        this.view = view;
    }

    /**
     * Sets the field values of the user's default scheme, if there is one, and selects it.
     */
    public void beforeBindData() {
        for (Object o : loadSchemes()) {
            JSONObject scheme = (JSONObject) o;
            if (scheme.getBooleanValue("isdefault")) {
                IDataModel model = view.getModel();
                model.beginInit();
                model.setValue("schemes", scheme.getString("name"));
                setFieldValues(JSON.parseObject(scheme.getString("value")));
                model.endInit();
                return;
            }
        }
    }

    /**
     * The user picked a scheme: its field values and filter conditions are set.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        JSONObject scheme = findScheme(loadSchemes(), (String) view.getModel().getValue("schemes"));
        if (scheme == null) {
            return;
        }
        JSONObject value = JSON.parseObject(scheme.getString("value"));
        view.getModel().setValue("schemename", scheme.getString("name"));
        setFieldValues(value);
        for (String[] grid : GRIDS) {
            String condition = value.getString(grid[0]);
            if (condition != null) {
                ((FilterGrid) view.getControl(grid[1])).SetValue(SerializationUtils.fromJsonString(condition, FilterCondition.class));
            }
        }
    }

    /**
     * Runs the scheme operation the handler was made for.
     */
    public void afterDoOperation() {
        JSONArray schemes = loadSchemes();
        IDataModel model = view.getModel();
        String selected = (String) model.getValue("schemes");
        JSONObject scheme = findScheme(schemes, selected);
        switch (opKey) {
            case "addscheme":
                callBack.onAdd();
                return;
            case "savescheme": {
                String name = (String) model.getValue("schemename");
                if (StringUtils.isEmpty(name)) {
                    view.showTipNotification(ResManager.loadKDString("请输入方案名称。", "FilterSchemeHandler_0", "fi-arapcommon"));
                    return;
                }
                JSONObject saved = findScheme(schemes, name);
                if (saved == null) {
                    saved = new JSONObject();
                    saved.put("name", name);
                    schemes.add(saved);
                }
                saved.put("value", callBack.onSave());
                saveSchemes(schemes);
                model.beginInit();
                model.setValue("schemes", name);
                model.endInit();
                view.updateView("schemes");
                return;
            }
            case "deletescheme":
                if (scheme != null) {
                    schemes.remove(scheme);
                    saveSchemes(schemes);
                }
                callBack.onDelete();
                return;
            case "setdefault":
            case "canceldefault":
                if (scheme == null) {
                    view.showTipNotification(ResManager.loadKDString("请先选择方案。", "FilterSchemeHandler_1", "fi-arapcommon"));
                    return;
                }
                for (Object o : schemes) {
                    ((JSONObject) o).put("isdefault", "setdefault".equals(opKey) && o == scheme);
                }
                saveSchemes(schemes);
                return;
            default:
                return;
        }
    }

    private void setFieldValues(JSONObject value) {
        for (String field : FIELDS) {
            if (value.containsKey(field)) {
                view.getModel().setValue(field, value.get(field));
            }
        }
    }

    private static JSONObject findScheme(JSONArray schemes, String name) {
        for (Object o : schemes) {
            if (name != null && name.equals(((JSONObject) o).getString("name"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private String getSettingKey() {
        return "filterscheme." + view.getFormShowParameter().getFormId();
    }

    private JSONArray loadSchemes() {
        String json = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), getSettingKey());
        return StringUtils.isEmpty(json) ? new JSONArray() : JSON.parseArray(json);
    }

    private void saveSchemes(JSONArray schemes) {
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), getSettingKey(), schemes.toJSONString());
    }
}
