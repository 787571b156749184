/* Stand-in for the ERP platform: the cross-tenant sync of a cross-tenant push. In the source tenant the rule
 * (settings.rules.<ruleId>, as for a push) builds the target bills, which become the payload (one CtDataEntity per bill:
 * its fields as text, references as base data id and number, entry rows as child entities; link rows stay behind); the
 * rule's "ctPlugins" that are cross-tenant conversion plug-ins then see the payload. In the target tenant the save
 * plug-ins among them run before field mapping (on the payload), before save (on the target bills mapped from it) and
 * after the target bill operation (save: the ids saved, those that failed, the links to their source bills). */
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.ctbotp.runtime.CtPushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.ctbotp.plugin.convert.ICtConvertPlugIn;
import kd.bos.entity.ctbotp.plugin.convert.args.CtAfterConvertEventArgs;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeFieldMappingEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.CtConvertServiceHelper;

/**
 * Runs the push with auto-save off through Botp.push, turns each target bill into a CtDataEntity,
 * and hands the set to the conversion plug-ins. If no bill came out, it returns there; otherwise
 * it switches to the target tenant and account through RequestContext.callAs. In the target tenant
 * the save plug-ins see the payload, then the bills that map rebuilds from it, whose pk comes from
 * the payload's "id" text read as a Long. Operations.run saves them, and the plug-ins then get the
 * saved ids, a map that gives each unsaved bill the same joined message, and one link for each
 * distinct source and target bill pair. Plug-ins are the rule's class names, created before the
 * push. run turns a runner job into CtPushArgs, calls CtConvertServiceHelper.ctPush, and returns
 * success, message and fail ids.
 */
public final class CtBotp {
    private CtBotp() {
    }

    /** Runs the sync of a push to the target tenant and account; the result holds the target bills and those saved. */
    public static ConvertOperationResult sync(PushArgs push, String tTenant, String tAccount) {
        String target = push.getTargetEntityNumber();
        JSONObject rule = push.getRuleId() == null ? null : Settings.all().getJSONObject("rules") == null ? null
            : Settings.all().getJSONObject("rules").getJSONObject(push.getRuleId());
        List<Object> plugins = new ArrayList<>();
        for (String cls : rule == null || rule.getJSONArray("ctPlugins") == null ? new ArrayList<String>()
                : rule.getJSONArray("ctPlugins").toJavaList(String.class)) {
            plugins.add(Settings.instance(cls, Object.class));
        }
        push.setAutoSave(false);
        ConvertOperationResult result = Botp.push(push);
        CtExtendedDataEntitySet set = new CtExtendedDataEntitySet();
        List<CtDataEntity> payload = new ArrayList<>();
        for (DynamicObject t : result.getTargets()) {
            CtDataEntity d = payload(t);
            payload.add(d);
            set.add(target, new CtExtendedDataEntity(d));
        }
        for (Object p : plugins) {
            if (p instanceof ICtConvertPlugIn && !payload.isEmpty()) {
                ((ICtConvertPlugIn) p).ctAfterConvert(new CtAfterConvertEventArgs(set));
            }
        }
        if (payload.isEmpty()) {
            return result;
        }
        String sTenant = RequestContext.get().getTenantCode();
        String sAccount = RequestContext.get().getAccountId();
        return RequestContext.callAs(tTenant, tAccount, () -> {
            for (Object p : plugins) {
                if (p instanceof ICtSavePlugIn) {
                    ((ICtSavePlugIn) p).beforeFieldMapping(new BeforeFieldMappingEventArgs(payload));
                }
            }
            List<DynamicObject> bills = new ArrayList<>();
            for (CtDataEntity d : payload) {
                bills.add(map(new DynamicObject(Meta.type(target)), d));
            }
            for (Object p : plugins) {
                if (p instanceof ICtSavePlugIn) {
                    ((ICtSavePlugIn) p).beforeSave(new BeforeSaveEventArgs(bills));
                }
            }
            OperationResult saved = Operations.run("save", target, bills.toArray(new DynamicObject[0]), OperateOption.create(),
                new OperationResult());
            Set<Long> savedIds = new LinkedHashSet<>();
            saved.getSuccessPkIds().forEach(id -> savedIds.add(Convert.toLong(id)));
            result.getTargetBillIds().addAll(saved.getSuccessPkIds());
            Map<Long, String> failIds = new LinkedHashMap<>();
            StringBuilder msg = new StringBuilder(saved.getMessage() == null ? "" : saved.getMessage());
            for (IOperateInfo e : saved.getAllErrorOrValidateInfo()) {
                msg.append(msg.length() == 0 ? "" : "\n").append(e.getMessage());
            }
            for (DynamicObject b : bills) {
                if (!savedIds.contains(Convert.toLong(b.getPkValue()))) {
                    failIds.put(Convert.toLong(b.getPkValue()), msg.toString());
                }
            }
            if (!saved.isSuccess()) {
                result.setSuccess(false);
                result.setMessage("目标单保存失败: " + msg);
            }
            List<CtBillLk> lks = new ArrayList<>();
            List<Object> sIds = new ArrayList<>();
            push.getSelectedRows().forEach(r -> sIds.add(r.getPrimaryKeyValue()));
            for (Botp.Link l : Botp.links(push.getSourceEntityNumber(), sIds, false)) {
                long sId = Convert.toLong(l.sBillId);
                long tId = Convert.toLong(l.tBillId);
                if (l.tEntity.equals(target) && lks.stream().noneMatch(k -> k.getSBillId() == sId && k.getTBillId() == tId)) {
                    lks.add(new CtBillLk(sTenant, sAccount, push.getSourceEntityNumber(), sId, tId));
                }
            }
            for (Object p : plugins) {
                if (p instanceof ICtSavePlugIn) {
                    ((ICtSavePlugIn) p).afterTargetBillOperation(new AfterTargetBillOperationEventArgs(savedIds,
                        new LinkedHashSet<>(), new LinkedHashSet<>(), failIds, lks));
                }
            }
            return result;
        });
    }

    /** A bill or entry row as payload. */
    static CtDataEntity payload(DynamicObject o) {
        CtDataEntity d = new CtDataEntity();
        for (IDataEntityProperty p : new ArrayList<>(o.getDynamicObjectType().getProperties())) {
            String n = p.getName();
            Object v = o.get(n);
            if (v instanceof DynamicObjectCollection) {
                if (!n.endsWith("_lk")) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        d.getChildEntity(n).add(payload(row));
                    }
                }
                continue;
            }
            CtDataEntityField f = new CtDataEntityField();
            f.setName(n);
            CtDataEntityFieldValue value = new CtDataEntityFieldValue();
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                f.setBaseDataNumber(p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : ref.getDynamicObjectType().getName());
                CtDataBaseDataValue base = new CtDataBaseDataValue();
                base.setId(Convert.toStr(ref.getPkValue()));
                base.setNumber(ref.containsProperty("number") ? ref.getString("number") : null);
                value.setBaseDataValue(base);
                value.setValue(base.getId());
            } else {
                value.setValue(v instanceof java.util.Date ? Convert.formatDate((java.util.Date) v)
                    : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v instanceof ILocaleString ? v.toString() : Convert.toStr(v));
            }
            f.setValue(value);
            d.getFields().add(f);
        }
        return d;
    }

    /** Field mapping: fills a target bill or row from its payload; a reference is the stored object with the payload's id. */
    static DynamicObject map(DynamicObject o, CtDataEntity d) {
        DynamicObjectType t = o.getDynamicObjectType();
        for (CtDataEntityField f : d.getFields()) {
            DynamicProperty p = t.getProperty(f.getName());
            CtDataEntityFieldValue value = f.getValue();
            String text = value == null ? null : value.getValue();
            if (value != null && value.getBaseDataValue() != null) {
                String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : f.getBaseDataNumber();
                Object pk = Store.key(value.getBaseDataValue().getId());
                DynamicObject ref = pk == null ? null : Store.get(entity, pk);
                if (ref == null && pk != null) {
                    ref = new DynamicObject(Meta.type(entity));
                    ref.setPkValue(pk);
                }
                o.set(f.getName(), ref);
                continue;
            }
            Class<?> c = "id".equals(f.getName()) ? Long.class : p == null ? String.class : p.getPropertyType();
            o.set(f.getName(), text == null ? null : c == BigDecimal.class ? Convert.toDecimal(text) : c == Long.class ? Convert.toLong(text)
                : c == Integer.class ? Convert.toInt(text) : c == Boolean.class ? Convert.toBool(text)
                : c == java.util.Date.class ? Convert.toDate(text) : c == ILocaleString.class ? new LocaleString(text) : text);
        }
        for (Map.Entry<String, List<CtDataEntity>> e : d.getChildEntities().entrySet()) {
            DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
            for (CtDataEntity row : e.getValue()) {
                rows.add(map(new DynamicObject(rows.getDynamicObjectType()), row));
            }
        }
        return o;
    }

    /** A runner job of kind ctconvert: {"rule", "source", "target", "tenant", "account", "ids": [...], "params": {...}}. */
    public static Object run(JSONObject run) {
        CtPushArgs args = new CtPushArgs();
        args.setRuleId(run.getString("rule"));
        args.setSourceEntityNumber(run.getString("source"));
        args.setTargetEntityNumber(run.getString("target"));
        args.settTenantCode(run.getString("tenant"));
        args.settAccountId(run.getString("account"));
        args.setHasRight(true);
        for (Object id : run.getJSONArray("ids")) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(Store.key(id));
            args.getSelectedRows().add(row);
        }
        JSONObject params = run.getJSONObject("params");
        for (String k : params == null ? new ArrayList<String>() : params.keySet()) {
            args.addCustomParam(k, params.getString(k));
        }
        CtConvertOperationResult r = CtConvertServiceHelper.ctPush(args);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", r.isSuccess());
        out.put("message", r.getMessage());
        out.put("failIds", r.getReporter().getFailIds());
        return out;
    }
}
