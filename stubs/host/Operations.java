/* Stand-in for the ERP platform: runs an operation on a set of objects with the plug-ins and validators the settings configure. */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * Runs one operation on stored objects. The first run overload loads each primary key from Store
 * as a copy and records a DataNotExist error for any key not found. Plug-ins and validators are
 * built from Settings for the entity and operation; the plug-ins' prepared field keys and the
 * option variables are kept per "entity.operation" in static maps until reset(). Objects are
 * dropped when their bill status differs from the STATUS table's required status, or when a
 * validator reports a non-warning error. The rest go through the plug-ins' before, begin, standard
 * effect, end and after steps inside a transaction. A cancel in the before step or a
 * RuntimeException ends the run unsuccessful; the exception also marks rollback and clears the
 * success keys.
 */
public final class Operations {
    /** Bill status each standard operation needs before it runs, and the status it leaves. */
    private static final Map<String, String[]> STATUS = new LinkedHashMap<>();

    static {
        STATUS.put("submit", new String[] {"A", "B"});
        STATUS.put("nocontrolsubmit", new String[] {"A", "B"});
        STATUS.put("unsubmit", new String[] {"B", "A"});
        STATUS.put("audit", new String[] {"B", "C"});
        STATUS.put("unaudit", new String[] {"C", "A"});
        STATUS.put("nocheckunaudit", new String[] {"C", "A"});
        STATUS.put("delete", new String[] {"A", null});
    }

    private Operations() {
    }

    /** The fields the plug-ins of the run's operations prepared, per "entity.operation". */
    private static final Map<String, List<String>> PREPARED = new LinkedHashMap<>();

    public static Map<String, List<String>> prepared() {
        return PREPARED;
    }

    public static void reset() {
        PREPARED.clear();
        OPTIONS.clear();
    }

    public static OperationResult run(String op, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get(entity, pk);
            if (o == null) {
                result.addErrorInfo(error("DataNotExist", pk, "数据不存在: " + entity + " " + pk));
            } else {
                objs.add(Store.copy(o));
            }
        }
        return run(op, entity, objs.toArray(new DynamicObject[0]), option, result);
    }

    public static OperationResult run(String op, String entity, DynamicObject[] objs, OperateOption option, OperationResult result) {
        option = option == null ? OperateOption.create() : option;
        MainEntityType type = Meta.type(entity);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (String cls : Settings.list("operations", entity, op)) {
            Object o = Settings.instance(cls, Object.class);
            if (o instanceof AbstractValidator) {
                validators.addValidator((AbstractValidator) o);
                continue;
            }
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) o;
            p.initialize(type, op, option, result);
            plugins.add(p);
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            p.onPreparePropertys(prepare);
            if (!prepare.getFieldKeys().isEmpty()) {
                PREPARED.computeIfAbsent(entity + "." + op, k -> new ArrayList<>()).addAll(prepare.getFieldKeys());
            }
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(validators);
        }
        OPTIONS.put(entity + "." + op, option.getVariables());
        List<DynamicObject> passed = validate(op, entity, objs, option, validators.getValidators(), result);
        DynamicObject[] data = passed.toArray(new DynamicObject[0]);
        TXHandle tx = TX.required();
        try {
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(op, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(beforeArgs);
            }
            if (beforeArgs.isCancel()) {
                result.setSuccess(false);
                result.setMessage(beforeArgs.getCancelMessage());
                return result;
            }
            data = beforeArgs.getDataEntities();
            if (data.length > 0) {
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(new BeginOperationTransactionArgs(op, data));
                }
                standardEffect(op, entity, data);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.endOperationTransaction(new EndOperationTransactionArgs(op, data));
                }
                for (DynamicObject o : data) {
                    result.getSuccessPkIds().add(o.getPkValue());
                    if (o.containsProperty("billno")) {
                        result.getBillNos().put(o.getPkValue(), o.getString("billno"));
                    }
                }
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.afterExecuteOperationTransaction(new AfterOperationArgs(op, data));
                }
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            result.getSuccessPkIds().clear();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        } finally {
            tx.close();
        }
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
        }
        return result;
    }

    private static List<DynamicObject> validate(String op, String entity, DynamicObject[] objs, OperateOption option,
            List<AbstractValidator> validators, OperationResult result) {
        List<DynamicObject> passed = new ArrayList<>();
        String[] status = STATUS.get(op);
        for (DynamicObject o : objs) {
            if (status != null && o.containsProperty("billstatus") && !status[0].equals(o.getString("billstatus"))) {
                result.addErrorInfo(error("BillStatus", o.getPkValue(),
                    "单据状态为 " + o.getString("billstatus") + "，不能执行 " + op));
            } else {
                passed.add(o);
            }
        }
        for (AbstractValidator v : validators) {
            if (passed.isEmpty()) {
                break;
            }
            ExtendedDataEntity[] ext = new ExtendedDataEntity[passed.size()];
            for (int i = 0; i < ext.length; i++) {
                ext[i] = new ExtendedDataEntity(passed.get(i), i, 0);
            }
            v.setDataEntities(ext);
            v.setEntityKey(entity);
            v.setOperateKey(op);
            v.setOption(option);
            v.validate();
            for (OperateErrorInfo info : v.getErrors()) {
                result.addErrorInfo(info);
                if (info.getLevel() != ErrorLevel.Warning) {
                    passed.removeIf(o -> Convert.same(o.getPkValue(), info.getPkValue()));
                }
            }
        }
        return passed;
    }

    private static void standardEffect(String op, String entity, DynamicObject[] data) {
        String[] status = STATUS.get(op);
        if ("delete".equals(op)) {
            for (DynamicObject o : data) {
                Store.delete(entity, o.getPkValue());
            }
        } else if ("save".equals(op) || status != null) {
            for (DynamicObject o : data) {
                if (status != null && o.containsProperty("billstatus")) {
                    o.set("billstatus", status[1]);
                } else if ("save".equals(op) && o.containsProperty("billstatus") && (o.getString("billstatus") == null || o.getString("billstatus").isEmpty())) {
                    o.set("billstatus", "A");
                }
                if ("save".equals(op) && o.getDynamicObjectType().getProperty("createtime") != null && o.get("createtime") == null) {
                    o.set("createtime", new java.util.Date());
                }
            }
            Store.save(data);
        }
    }

    private static OperateErrorInfo error(String code, Object pk, String message) {
        OperateErrorInfo info = new OperateErrorInfo(code, ErrorLevel.Error, pk);
        info.setMessage(message);
        return info;
    }

    /** The option variables the run's operations ran with (as the caller and the plug-ins set them), per "entity.operation"; options() keeps those with any. */
    private static final Map<String, Map<String, String>> OPTIONS = new LinkedHashMap<>();

    public static Map<String, Map<String, String>> options() {
        Map<String, Map<String, String>> set = new LinkedHashMap<>();
        OPTIONS.forEach((k, v) -> {
            if (!v.isEmpty()) {
                set.put(k, v);
            }
        });
        return set;
    }
}
