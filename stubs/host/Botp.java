/* Stand-in for the ERP platform: the conversion (BOTP) engine. A push builds target bills from source bills by the
 * rule in settings.rules.<ruleId> = {"source", "target", "sourceEntry", "targetEntry", "fields": {target: source path},
 * "entries": {target entry: source entry}, "plugins": [...]}: same-named fields head to head and entry row to entry row,
 * then the mapped ones (an empty source leaves the field empty; a map {"type", "formula"} fills the field by the formula
 * over source fields, an empty formula leaves it empty; type "SourceField" reads its "source" path); the rows of other entries the rule names are copied
 * whole (same-named fields); it runs the rule's conversion plug-ins (each told the rule), records the links from source
 * rows to target rows, carries each source bill's attachments (bos_attachment, per panel) onto its target in the
 * result, and saves the targets when asked. */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class Botp {
    /** Fields a new bill gets for itself, never copied from its source. */
    private static final Set<String> OWN = new HashSet<>(Arrays.asList("id", "billno", "billstatus"));
    private static final List<Link> LINKS = new ArrayList<>();
    private static final Map<String, Long> TABLES = new LinkedHashMap<>();

    private Botp() {
    }

    /** One link: a source row (an entry row, or the bill itself when the rule has no entries) to the target row built from it. */
    public static final class Link {
        public final String sEntity;
        public final String sEntry;
        public final Object sBillId;
        public final Object sRowId;
        public final String tEntity;
        public final String tEntry;
        public final Object tBillId;
        public final Object tRowId;

        Link(String sEntity, String sEntry, Object sBillId, Object sRowId, String tEntity, String tEntry, Object tBillId, Object tRowId) {
            this.sEntity = sEntity;
            this.sEntry = sEntry;
            this.sBillId = sBillId;
            this.sRowId = sRowId;
            this.tEntity = tEntity;
            this.tEntry = tEntry;
            this.tBillId = tBillId;
            this.tRowId = tRowId;
        }

        Map<String, Object> plain() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("source", sEntity + (sEntry == null ? "" : "." + sEntry));
            m.put("sourceBillId", sBillId);
            m.put("sourceRowId", sRowId);
            m.put("target", tEntity + (tEntry == null ? "" : "." + tEntry));
            m.put("targetBillId", tBillId);
            m.put("targetRowId", tRowId);
            return m;
        }
    }

    public static void reset() {
        LINKS.clear();
        TABLES.clear();
    }

    /** Records links a scenario declares, in the shape a push reports them ("source": "entity.entry", ...). */
    public static void load(com.alibaba.fastjson.JSONArray links) {
        for (int i = 0; links != null && i < links.size(); i++) {
            com.alibaba.fastjson.JSONObject l = links.getJSONObject(i);
            String[] s = l.getString("source").split("\\.");
            String[] t = l.getString("target").split("\\.");
            LINKS.add(new Link(s[0], s.length > 1 ? s[1] : null, Store.key(l.get("sourceBillId")), Store.key(l.get("sourceRowId")),
                t[0], t.length > 1 ? t[1] : null, Store.key(l.get("targetBillId")), Store.key(l.get("targetRowId"))));
        }
    }

    /** The id of an entity's table (its head when entry is null, else that entry), fixed for the run. */
    public static long tableId(String entity, String entry) {
        String key = entity + "." + (entry == null ? entity : entry);
        Long id = TABLES.get(key);
        if (id == null) {
            id = 100001L + TABLES.size();
            TABLES.put(key, id);
        }
        return id;
    }

    /** The links of target bills still in the store that touch the given bills: as targets (up) or as sources. */
    public static List<Link> links(String entity, Collection<?> billIds, boolean up) {
        Set<Object> keys = new HashSet<>();
        for (Object id : billIds) {
            keys.add(Store.key(id));
        }
        List<Link> out = new ArrayList<>();
        for (Link l : LINKS) {
            boolean hit = up ? l.tEntity.equals(entity) && keys.contains(l.tBillId) : l.sEntity.equals(entity) && keys.contains(l.sBillId);
            if (hit && Store.get(l.tEntity, l.tBillId) != null) {
                out.add(l);
            }
        }
        return out;
    }

    /** Drops the links from the given source bills to the given target bills, and the link rows the stored targets keep of them. */
    public static void removeLinks(String sEntity, Collection<?> sBillIds, String tEntity, Collection<?> tBillIds) {
        Set<Object> sKeys = new HashSet<>();
        Set<Object> tKeys = new HashSet<>();
        sBillIds.forEach(id -> sKeys.add(Store.key(id)));
        tBillIds.forEach(id -> tKeys.add(Store.key(id)));
        for (java.util.Iterator<Link> it = LINKS.iterator(); it.hasNext(); ) {
            Link l = it.next();
            if (!l.sEntity.equals(sEntity) || !l.tEntity.equals(tEntity) || !sKeys.contains(Store.key(l.sBillId))
                    || !tKeys.contains(Store.key(l.tBillId))) {
                continue;
            }
            it.remove();
            DynamicObject stored = Store.get(tEntity, l.tBillId);
            if (stored != null && l.tEntry != null) {
                DynamicObject t = Store.copy(stored);
                for (DynamicObject row : t.getDynamicObjectCollection(l.tEntry)) {
                    if (Objects.equals(Store.key(row.getPkValue()), Store.key(l.tRowId))) {
                        row.getDynamicObjectCollection(l.tEntry + "_lk").removeIf(lk -> Objects.equals(Store.key(lk.get(l.tEntry + "_lk_sid")),
                            Store.key(l.sRowId)) && Objects.equals(Store.key(lk.get(l.tEntry + "_lk_stableid")), tableId(sEntity, l.sEntry)));
                    }
                }
                Store.put(t);
            }
        }
    }

    /** The rule with this id, or else the first rule from source to target. */
    private static JSONObject rule(String ruleId, String source, String target) {
        JSONObject rules = Settings.all().getJSONObject("rules");
        rules = rules == null ? new JSONObject() : rules;
        if (ruleId != null && !ruleId.isEmpty()) {
            JSONObject r = rules.getJSONObject(ruleId);
            if (r == null) {
                throw new KDBizException("转换规则不存在: " + ruleId);
            }
            if (!Objects.equals(source, r.getString("source")) || !Objects.equals(target, r.getString("target"))) {
                throw new KDBizException(String.format("转换规则 %s 不是从 %s 到 %s 的规则", ruleId, source, target));
            }
            return r;
        }
        for (String id : rules.keySet()) {
            JSONObject r = rules.getJSONObject(id);
            if (Objects.equals(source, r.getString("source")) && Objects.equals(target, r.getString("target"))) {
                return r;
            }
        }
        throw new KDBizException(String.format("没有从 %s 到 %s 的转换规则", source, target));
    }

    public static ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        JSONObject rule = rule(args.getRuleId(), source, target);
        String sEntry = rule.getString("sourceEntry");
        String tEntry = sEntry == null ? null : rule.getString("targetEntry");
        sEntry = tEntry == null ? null : sEntry;
        BillEntityType srcType = (BillEntityType) Meta.type(source);
        BillEntityType tgtType = (BillEntityType) Meta.type(target);
        DynamicObjectType tRowType = tEntry == null ? null : tgtType.getProperty(tEntry) instanceof EntryProp
            ? ((EntryProp) tgtType.getProperty(tEntry))._collectionItemPropertyType : Meta.entryType(tgtType, tEntry);
        // mapped fields go to a target row when that row has the field, or the target head lacks it and the source is a row field
        Map<String, Object> headMap = new LinkedHashMap<>();
        Map<String, Object> rowMap = new LinkedHashMap<>();
        JSONObject fields = rule.getJSONObject("fields");
        for (String t : fields == null ? new HashSet<String>() : fields.keySet()) {
            Object spec = fields.get(t);
            if (spec instanceof JSONObject && "SourceField".equals(((JSONObject) spec).getString("type"))) {
                spec = Objects.toString(((JSONObject) spec).getString("source"), ""); // {"type": "SourceField", "source"}: a source path
            }
            // a formula map reads its first variable's place
            List<String> read = spec instanceof JSONObject ? host.algo.Formula.variables(Objects.toString(((JSONObject) spec).getString("formula"), ""))
                : Arrays.asList((String) spec);
            String s = read.isEmpty() || read.get(0) == null ? "" : read.get(0);
            boolean row = tRowType != null && (tRowType.getProperty(t) != null
                || tgtType.getProperty(t) == null && sEntry.equals(Meta.entryOf(srcType, s)));
            (row ? rowMap : headMap).put(t, spec);
        }

        OperateOption option = OperateOption.create();
        for (Map.Entry<String, String> p : args.getCustomParams().entrySet()) {
            option.setVariableValue(p.getKey(), p.getValue());
        }
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        JSONArray names = rule.getJSONArray("plugins");
        for (Object cls : names == null ? new JSONArray() : names) {
            AbstractConvertPlugIn p = Settings.instance(String.valueOf(cls), AbstractConvertPlugIn.class);
            p.initialize(srcType, tgtType, option);
            p.setRule(new kd.bos.entity.botp.ConvertRuleElement(args.getRuleId(), fields));
            plugins.add(p);
        }
        for (AbstractConvertPlugIn p : plugins) {
            p.initVariable(new InitVariableEventArgs());
        }
        List<ListSelectedRow> selected = args.getSelectedRows() == null ? new ArrayList<>() : args.getSelectedRows();
        // bills in the order first selected, each with its chosen entry rows (null: all rows)
        Map<Object, Set<Object>> chosen = new LinkedHashMap<>();
        for (ListSelectedRow row : selected) {
            Object pk = Store.key(row.getPrimaryKeyValue());
            DynamicObject bill = Store.get(source, pk);
            if (bill != null && bill.containsProperty("billno")) {
                row.setBillNo(bill.getString("billno"));
            }
            Set<Object> rows = chosen.containsKey(pk) ? chosen.get(pk) : new LinkedHashSet<>();
            boolean oneRow = sEntry != null && row.getEntryPrimaryKeyValue() != null
                && (row.getEntryEntityKey() == null || sEntry.equals(row.getEntryEntityKey()));
            if (rows != null && oneRow) {
                rows.add(Store.key(row.getEntryPrimaryKeyValue()));
            } else {
                rows = null;
            }
            chosen.put(pk, rows);
        }
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(selected);
        for (AbstractConvertPlugIn p : plugins) {
            p.beforeBuildRowCondition(condition);
        }
        QFilter[] filters = condition.getCustQFilters().toArray(new QFilter[0]);
        String noRows = "没有满足转换条件的数据" + (condition.getCustFilterDesc() == null ? "" : ": " + condition.getCustFilterDesc());

        ConvertOperationResult result = new ConvertOperationResult();
        List<DynamicObject> targets = result.getTargets();
        List<Link> made = new ArrayList<>();
        for (Map.Entry<Object, Set<Object>> c : chosen.entrySet()) {
            DynamicObject bill = Store.get(source, c.getKey());
            if (bill == null) {
                result.getBillReports().add(new SourceBillReport(c.getKey(), null, "源单不存在: " + source + " " + c.getKey()));
                continue;
            }
            String billNo = bill.containsProperty("billno") ? bill.getString("billno") : null;
            Paths.Ctx head = new Paths.Ctx(bill, null, null);
            DynamicObject t = new DynamicObject(tgtType);
            t.setPkValue(Ids.next());
            fill(t, bill, head, headMap);
            JSONObject entries = rule.getJSONObject("entries");
            for (String e : entries == null ? new HashSet<String>() : entries.keySet()) {
                for (DynamicObject sRow : bill.getDynamicObjectCollection(entries.getString(e))) {
                    DynamicObject tRow = t.getDynamicObjectCollection(e).addNew();
                    tRow.setPkValue(Ids.next());
                    fill(tRow, sRow, new Paths.Ctx(bill, entries.getString(e), sRow), new LinkedHashMap<>());
                }
            }
            List<Link> links = new ArrayList<>();
            if (tEntry == null) {
                if (Query.passes(head, filters)) {
                    links.add(new Link(source, null, bill.getPkValue(), null, target, null, t.getPkValue(), null));
                }
            } else {
                DynamicObjectCollection tRows = t.getDynamicObjectCollection(tEntry);
                for (DynamicObject sRow : bill.getDynamicObjectCollection(sEntry)) {
                    Paths.Ctx ctx = new Paths.Ctx(bill, sEntry, sRow);
                    if (c.getValue() != null && !c.getValue().contains(Store.key(sRow.getPkValue())) || !Query.passes(ctx, filters)) {
                        continue;
                    }
                    DynamicObject tRow = tRows.addNew();
                    tRow.setPkValue(Ids.next());
                    fill(tRow, sRow, ctx, rowMap);
                    DynamicObject lk = tRow.getDynamicObjectCollection(tEntry + "_lk").addNew();
                    lk.set(tEntry + "_lk_stableid", tableId(source, sEntry));
                    lk.set(tEntry + "_lk_sbillid", Store.key(bill.getPkValue()));
                    lk.set(tEntry + "_lk_sid", Store.key(sRow.getPkValue()));
                    links.add(new Link(source, sEntry, bill.getPkValue(), sRow.getPkValue(), target, tEntry, t.getPkValue(), tRow.getPkValue()));
                }
            }
            if (links.isEmpty()) {
                result.getBillReports().add(new SourceBillReport(bill.getPkValue(), billNo, (billNo == null ? "" : billNo + ": ") + noRows));
                continue;
            }
            made.addAll(links);
            targets.add(t);
            carryAttachments(result, source, bill, t);
            result.getBillReports().add(new SourceBillReport(bill.getPkValue(), billNo, null));
        }

        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (int i = 0; i < targets.size(); i++) {
            set.addExtendedDataEntity(target, new ExtendedDataEntity(targets.get(i), i, 0));
            if (tEntry != null) {
                DynamicObjectCollection rows = targets.get(i).getDynamicObjectCollection(tEntry);
                for (int j = 0; j < rows.size(); j++) {
                    set.addExtendedDataEntity(tEntry, new ExtendedDataEntity(rows.get(j), i, j));
                }
            }
        }
        for (AbstractConvertPlugIn p : plugins) {
            p.afterConvert(new AfterConvertEventArgs(set));
        }
        // links stay for the target rows the plug-ins kept
        for (Link l : made) {
            for (DynamicObject t : targets) {
                if (Objects.equals(t.getPkValue(), l.tBillId) && (l.tRowId == null || t.getDynamicObjectCollection(tEntry).stream()
                        .anyMatch(r -> Objects.equals(r.getPkValue(), l.tRowId)))) {
                    LINKS.add(l);
                }
            }
        }
        result.setSuccess(!targets.isEmpty());
        if (targets.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            for (SourceBillReport r : result.getBillReports()) {
                msg.append(msg.length() == 0 ? "" : "\n").append(r.getFailMessage());
            }
            result.setMessage(msg.length() == 0 ? "没有选中源单" : msg.toString());
        } else if (args.isAutoSave()) {
            OperationResult saved = Operations.run("save", target, targets.toArray(new DynamicObject[0]),
                OperateOption.create(), new OperationResult());
            result.getTargetBillIds().addAll(saved.getSuccessPkIds());
            if (!saved.isSuccess()) {
                StringBuilder msg = new StringBuilder("目标单保存失败: " + (saved.getMessage() == null ? "" : saved.getMessage()));
                for (IOperateInfo e : saved.getAllErrorOrValidateInfo()) {
                    msg.append('\n').append(e.getMessage());
                }
                result.setSuccess(false);
                result.setMessage(msg.toString());
            }
        }
        return result;
    }

    /** The source bill's attachments (bos_attachment: formid, pkid, attachkey), per panel, carried to its target bill. */
    private static void carryAttachments(ConvertOperationResult result, String source, DynamicObject bill, DynamicObject t) {
        Map<String, List<kd.bos.entity.botp.runtime.AttachmentItemInfo>> panels = new LinkedHashMap<>();
        for (DynamicObject a : Store.rows("bos_attachment")) {
            if (!source.equals(a.getString("formid")) || !Objects.equals(Store.key(a.get("pkid")), Store.key(bill.getPkValue()))) {
                continue;
            }
            kd.bos.entity.botp.runtime.AttachmentItemInfo item = new kd.bos.entity.botp.runtime.AttachmentItemInfo();
            a.values().forEach((k, v) -> {
                if (!Arrays.asList("id", "formid", "pkid", "attachkey").contains(k)) {
                    item.values().put(k, v);
                }
            });
            panels.computeIfAbsent(a.getString("attachkey"), k -> new ArrayList<>()).add(item);
        }
        if (!panels.isEmpty()) {
            result.getBillAttachmentPanelInfos().put(t.getPkValue(), panels);
        }
    }

    /** Fills a new target head or row from its source: the same-named fields it has, then the rule's mapped ones. */
    private static void fill(DynamicObject to, DynamicObject from, Paths.Ctx ctx, Map<String, Object> mapped) {
        for (IDataEntityProperty p : new ArrayList<>(to.getDynamicObjectType().getProperties())) {
            String n = p.getName();
            if (!OWN.contains(n) && !(p instanceof EntryProp) && from.containsProperty(n) && !(from.get(n) instanceof DynamicObjectCollection)) {
                to.set(n, from.get(n));
            }
        }
        for (Map.Entry<String, Object> m : mapped.entrySet()) {
            if (m.getValue() instanceof JSONObject) {
                // a formula over source fields; an empty formula leaves the field empty
                String formula = ((JSONObject) m.getValue()).getString("formula");
                Map<String, Object> values = new HashMap<>();
                for (String v : formula == null ? new ArrayList<String>() : host.algo.Formula.variables(formula)) {
                    values.put(v, source(ctx, v));
                }
                to.set(m.getKey(), formula == null || formula.trim().isEmpty() ? null : host.algo.Formula.eval(formula, values));
            } else {
                to.set(m.getKey(), source(ctx, (String) m.getValue()));
            }
        }
    }

    /** The value of a source path on the source head or row; an empty path gives null. */
    private static Object source(Paths.Ctx ctx, String s) {
        return s == null || s.isEmpty() ? null : s.contains(".") ? Paths.value(ctx, s)
            : ctx.row != null && ctx.row.containsProperty(s) ? ctx.row.get(s) : ctx.top.get(s);
    }

    /** A runner job of kind convert: {"rule", "source", "target", "ids": [...], "params": {...}, "save": true}. */
    public static Object run(JSONObject run) {
        PushArgs args = new PushArgs();
        args.setRuleId(run.getString("rule"));
        args.setSourceEntityNumber(run.getString("source"));
        args.setTargetEntityNumber(run.getString("target"));
        List<Object> ids = new ArrayList<>();
        for (Object id : run.getJSONArray("ids")) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(Store.key(id));
            args.getSelectedRows().add(row);
            ids.add(id);
        }
        JSONObject params = run.getJSONObject("params");
        for (String k : params == null ? new HashSet<String>() : params.keySet()) {
            args.addCustomParam(k, params.getString(k));
        }
        args.setAutoSave(run.getBooleanValue("save"));
        ConvertOperationResult r = push(args);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", r.isSuccess());
        out.put("message", r.getMessage());
        List<Object> reports = new ArrayList<>();
        for (SourceBillReport b : r.getBillReports()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("billId", b.getBillId());
            m.put("billNo", b.getBillNo());
            m.put("success", b.isSuccess());
            m.put("failMessage", b.getFailMessage());
            reports.add(m);
        }
        out.put("reports", reports);
        out.put("targets", r.getTargets());
        out.put("targetBillIds", r.getTargetBillIds());
        List<Object> links = new ArrayList<>();
        for (Link l : links(args.getSourceEntityNumber(), ids, false)) {
            links.add(l.plain());
        }
        out.put("links", links);
        return out;
    }
}
