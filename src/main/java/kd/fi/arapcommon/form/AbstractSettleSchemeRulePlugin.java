/*
 * The common part of a settle scheme rule form: one rule of a scheme, with its settle relation, the main and the
 * associated bill, each side's date source and filter (kept as JSON in mainfilter_tag and asstfilter_tag) and the
 * match rows of "entryentity" (main field, associated field, match relation, whether empty values match). The form is
 * opened with the rule in its custom parameters (the keys getData gives back; "oper" is "modify" for a saved rule):
 * a saved rule is loaded whole without raising field changes, a new one takes only its settle relation. The match
 * field columns offer the fields of the side's bill (header fields, and entry fields as "entry.field"), the date
 * sources its date fields. OK hands getData to the opening form and closes; cancel just closes. The rows of getData's
 * "matchfieldinfo" are what the RPA scheme settlement matches by.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractSettleSchemeRulePlugin extends AbstractFormPlugin {

    protected static final String ENTRY = "entryentity";

    /** The rule's own fields, as getData gives them and a saved rule comes back in. */
    private static final String[] RULE_FIELDS = {"settlerelation", "mainbill", "asstbill", "maindatesrc", "asstdatesrc", "mainfilter_tag", "asstfilter_tag"};

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        boolean modify = "modify".equals(params.get("oper"));
        this.getModel().beginInit();
        for (String field : modify ? RULE_FIELDS : new String[]{"settlerelation"}) {
            if (params.get(field) != null) {
                this.getModel().setValue(field, params.get(field));
            }
        }
        this.getModel().endInit();
        if (!modify) {
            return;
        }
        Object matchInfo = params.get("matchfieldinfo");
        if (matchInfo instanceof String && StringUtils.isNotBlank((String) matchInfo)) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> rows = (List<Map<String, Object>>) SerializationUtils.fromJsonString((String) matchInfo, List.class);
            this.setEntryValue(rows);
        }
        String mainBill = (String) this.getModel().getValue("mainbill");
        String asstBill = (String) this.getModel().getValue("asstbill");
        if (StringUtils.isNotBlank(mainBill)) {
            this.initFieldColumn(mainBill, "mainfield");
            this.initDateSrc(mainBill, "maindatesrc");
        }
        if (StringUtils.isNotBlank(asstBill)) {
            this.initFieldColumn(asstBill, "asstfield");
            this.initDateSrc(asstBill, "asstdatesrc");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            this.getView().returnDataToParent(this.getData());
            this.getView().close();
        } else if ("btncancel".equals(key)) {
            this.getView().close();
        }
    }

    /** The rule as the form holds it; the match rows go as JSON under "matchfieldinfo". */
    protected Map<String, Object> getData() {
        Map<String, Object> data = new LinkedHashMap<>(16);
        data.put("settlerelation", this.getModel().getValue("settlerelation"));
        data.put("mainbill", this.getModel().getValue("mainbill"));
        data.put("asstbill", this.getModel().getValue("asstbill"));
        data.put("maindatesrc", this.getModel().getValue("maindatesrc"));
        data.put("asstdatesrc", this.getModel().getValue("asstdatesrc"));
        data.put("mainfilter_tag", this.getModel().getValue("mainfilter_tag"));
        data.put("asstfilter_tag", this.getModel().getValue("asstfilter_tag"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject entry : this.getModel().getEntryEntity(ENTRY)) {
            rows.add(this.getEntryMap(entry));
        }
        data.put("matchfieldinfo", SerializationUtils.toJsonString(rows));
        return data;
    }

    /** One match row. */
    protected Map<String, Object> getEntryMap(DynamicObject entry) {
        Map<String, Object> row = new LinkedHashMap<>(8);
        row.put("mainfield", entry.get("mainfield"));
        row.put("asstfield", entry.get("asstfield"));
        row.put("matchrelation", entry.get("matchrelation"));
        row.put("isnullmatch", entry.get("isnullmatch"));
        return row;
    }

    /** Replaces the match rows with the given ones, without raising field changes. */
    protected void setEntryValue(List<Map<String, Object>> rows) {
        this.getModel().deleteEntryData(ENTRY);
        this.getModel().beginInit();
        for (Map<String, Object> row : rows) {
            int index = this.getModel().createNewEntryRow(ENTRY);
            for (Map.Entry<String, Object> value : row.entrySet()) {
                this.getModel().setValue(value.getKey(), value.getValue(), index);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY);
    }

    /** The match field column of a side offers the fields of its bill: header fields and entry fields as "entry.field". */
    protected void initFieldColumn(String entityKey, String fieldKey) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                for (IDataEntityProperty entryField : ((EntryProp) p)._collectionItemPropertyType.getProperties()) {
                    if (!"id".equals(entryField.getName()) && !(entryField instanceof EntryProp)) {
                        String name = p.getName() + "." + entryField.getName();
                        items.add(new ComboItem(new LocaleString(name), name));
                    }
                }
            } else if (!"id".equals(p.getName())) {
                items.add(new ComboItem(new LocaleString(p.getName()), p.getName()));
            }
        }
        ComboEdit column = this.getControl(fieldKey);
        column.setComboItems(items);
    }

    /** The date source of a side offers the date fields of its bill; it keeps its value when the bill has it, else takes bizdate (or the first date field). */
    protected void initDateSrc(String entityKey, String dateKey) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        List<ComboItem> items = new ArrayList<>();
        List<String> dates = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DateTimeProp) {
                dates.add(p.getName());
                items.add(new ComboItem(new LocaleString(p.getName()), p.getName()));
            }
        }
        ComboEdit dateSrc = this.getControl(dateKey);
        dateSrc.setComboItems(items);
        String current = (String) this.getModel().getValue(dateKey);
        if (current == null || !dates.contains(current.substring(current.indexOf('.') + 1))) {
            this.getModel().beginInit();
            this.getModel().setValue(dateKey, dates.contains("bizdate") || dates.isEmpty() ? "bizdate" : dates.get(0));
            this.getModel().endInit();
            this.getView().updateView(dateKey);
        }
    }

    /** A side's date source and filter can be edited once its bill is chosen. */
    protected void initMainOrAsstBillEnable(String entityKey, String billKey) {
        String side = "mainbill".equals(billKey) ? "main" : "asst";
        Boolean enable = StringUtils.isNotBlank(entityKey);
        this.getView().setEnable(enable, side + "datesrc", side + "filtergrid");
    }
}
