/* Stand-in for the ERP platform: the host runner. Reads one JSON scenario, fills the store and settings, starts one job
 * the way the platform would, and prints the outcome as JSON. Usage: Runner scenario.json */
package host;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner scenario.json");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        JSONObject out = run(JSON.parseObject(text, Feature.OrderedField));
        System.out.println(Json.write(out, true));
    }

    /** Runs one scenario from a clean host and gives back the outcome. */
    public static JSONObject run(JSONObject scenario) {
        Store.reset();
        Meta.reset();
        Ids.reset();
        Sql.reset();
        Calls.reset();
        TX.reset();
        Botp.reset();
        Operations.reset();
        RequestContext.load(scenario.getJSONObject("context"));
        Settings.load(scenario.getJSONObject("settings"));
        load(scenario);
        Map<String, Map<String, Object>> before = storeTree();
        JSONObject run = scenario.getJSONObject("run");
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            out.put("result", shown(start(run)));
        } catch (InvocationTargetException e) {
            out.put("error", String.valueOf(e.getCause()));
            trace(e.getCause());
        } catch (Exception e) {
            out.put("error", String.valueOf(e));
            trace(e);
        }
        out.put("changes", changes(before, storeTree()));
        Map<String, ?> sql = Sql.dump();
        if (!sql.isEmpty()) {
            out.put("sql", sql);
        }
        if (!Calls.all().isEmpty()) {
            out.put("calls", Calls.all());
        }
        if (!Operations.prepared().isEmpty()) {
            out.put("prepared", Operations.prepared());
        }
        if (!Operations.options().isEmpty()) {
            out.put("options", Operations.options());
        }
        return (JSONObject) Json.tree(out);
    }

    /** A returned object with nothing to print (no properties, such as a plug-in instance) shows as its class name. */
    private static Object shown(Object result) {
        return result != null && !(result instanceof Map) && "{}".equals(Json.write(result, false)) ? result.getClass().getName() : result;
    }

    /** With -Dhost.trace=true, a job's error is printed with its stack trace on standard error. */
    private static void trace(Throwable t) {
        if (Boolean.getBoolean("host.trace") && t != null) {
            t.printStackTrace();
        }
    }

    private static Object start(JSONObject run) throws Exception {
        String kind = run.getString("kind");
        switch (kind) {
            case "operation": {
                OperateOption option = OperateOption.create();
                JSONObject opts = run.getJSONObject("option");
                if (opts != null) {
                    for (String k : opts.keySet()) {
                        option.setVariableValue(k, opts.getString(k));
                    }
                }
                JSONArray objects = run.getJSONArray("objects");
                if (objects == null) {
                    return Operations.run(run.getString("op"), run.getString("entity"), run.getJSONArray("ids").toArray(), option);
                }
                // the bills as the caller (a form page) holds them, which may differ from the stored ones
                List<Object[]> refs = new ArrayList<>();
                DynamicObject[] objs = new DynamicObject[objects.size()];
                for (int i = 0; i < objs.length; i++) {
                    objs[i] = fill(new DynamicObject(Meta.type(run.getString("entity"))), objects.getJSONObject(i), refs);
                }
                resolve(refs);
                return Operations.run(run.getString("op"), run.getString("entity"), objs, option, new OperationResult());
            }
            case "api":
                return api(run);
            case "convert":
                return Botp.run(run);
            case "ctconvert":
                return CtBotp.run(run);
            case "form":
                return Forms.run(run);
            case "list":
                return Lists.run(run);
            case "report":
                return run.containsKey("function") ? ReportFunctions.run(run) : run.containsKey("handle") ? ReportData.run(run) : Forms.run(run);
            case "call":
                return call(run);
            case "query":
                return ListApis.query(run.getString("entity"), run.getString("fields"), run.getString("plugin"), params(run));
            case "task": {
                Pages.load(run);
                AbstractTask task = Settings.instance(run.getString("class"), AbstractTask.class);
                task.setTaskId(run.getString("taskId"));
                task.execute(RequestContext.get(), params(run));
                return run.getJSONObject("pages") == null ? "done" : pages(run);
            }
            case "taskclick": {
                Pages.load(run);
                AbstractTaskClick click = Settings.instance(run.getString("class"), AbstractTaskClick.class);
                JSONObject job = run.getJSONObject("job") == null ? new JSONObject() : run.getJSONObject("job");
                JobFormInfo info = new JobFormInfo();
                info.setCaption(job.getString("caption"));
                info.getJobInfo().setAppId(job.getString("appId"));
                click.init(new TaskInfo(run.getString("taskId"), run.getBooleanValue("taskEnd")), Pages.get(run.getString("parentPage")),
                    Pages.main(), info);
                ClickEventArgs args = new ClickEventArgs();
                click.click(args);
                Map<String, Object> out = pages(run);
                out.put("clearTask", args.isClearTask());
                out.put("progressPageId", click.getProgressPageId());
                return out;
            }
            case "check": {
                IClosePeriodCheckPlugin check = Settings.instance(run.getString("class"), IClosePeriodCheckPlugin.class);
                JSONObject c = run.getJSONObject("context");
                try {
                    return check.execute(new CheckContext(c.getLong("orgId"), c.getString("bizAppId"), c.getString("checkItemId"),
                        c.getLong("periodId"), Convert.toDate(c.get("periodStartDate")), Convert.toDate(c.get("periodEndDate"))));
                } catch (Throwable t) {
                    throw new InvocationTargetException(t);
                }
            }
            case "mq": {
                MessageConsumer consumer = Settings.instance(run.getString("class"), MessageConsumer.class);
                List<String> acks = new ArrayList<>();
                Object message = run.get("message");
                if (run.getString("messageClass") != null) {
                    message = TypeUtils.castToJavaBean(message, Class.forName(run.getString("messageClass")));
                }
                consumer.onMessage(message, run.getString("messageId"), false, new MessageAcker() {
                    public void ack(String messageId) {
                        acks.add("ack " + messageId);
                    }

                    public void deny(String messageId) {
                        acks.add("deny " + messageId);
                    }

                    public void discard(String messageId) {
                        acks.add("discard " + messageId);
                    }
                });
                return acks;
            }
            case "ec": {
                // an EC branch service run as a registered branch runs: doExecute(param, null)
                CommonParam param = new CommonParam();
                JSONObject values = run.getJSONObject("param");
                for (String k : values.keySet()) {
                    Object v = values.get(k);
                    param.put(k, v instanceof JSONObject && ((JSONObject) v).containsKey("$entity") ? stored((JSONObject) v, false)
                        : v instanceof JSONArray ? set((JSONArray) v) : v);
                }
                Object service = Settings.instance(run.getString("class"), Object.class);
                for (Class<?> c = service.getClass(); c != null; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (m.getName().equals("doExecute") && m.getParameterCount() == 2) {
                            m.setAccessible(true);
                            return m.invoke(service, param, null);
                        }
                    }
                }
                throw new IllegalArgumentException("no doExecute on " + run.getString("class"));
            }
            case "event": {
                // one business event: source given as JSON text, or as JSON that is written out as text
                Object source = run.get("source");
                IEventServicePlugin handler = Settings.instance(run.getString("class"), IEventServicePlugin.class);
                return handler.handleEvent(new KDBizEvent(run.getString("eventNumber"),
                    source == null || source instanceof String ? (String) source : JSON.toJSONString(source)));
            }
            default:
                throw new IllegalArgumentException("unknown run kind: " + kind);
        }
    }

    /** The state of the run's open pages and of the main page, after the job. */
    private static Map<String, Object> pages(JSONObject run) {
        Map<String, Object> out = new LinkedHashMap<>();
        JSONObject pages = run.getJSONObject("pages");
        for (String pageId : pages == null ? new java.util.HashSet<String>() : pages.keySet()) {
            Map<String, Object> state = Pages.get(pageId).state();
            state.put("formActionsSent", Pages.get(pageId).getFormActionsSent());
            out.put(pageId, state);
        }
        out.put("main", Pages.main().state());
        return out;
    }

    /** A JSON array as a set, whole numbers as longs. */
    private static java.util.Set<Object> set(JSONArray values) {
        java.util.Set<Object> set = new java.util.LinkedHashSet<>();
        for (Object v : values) {
            set.add(v instanceof Integer || v instanceof Long ? (Object) ((Number) v).longValue() : v);
        }
        return set;
    }

    private static Map<String, Object> params(JSONObject run) {
        JSONObject p = run.getJSONObject("params");
        return p == null ? new JSONObject() : p;
    }

    /** Calls the web API method mapped to the given path (or named by method), parameters taken by their names. */
    private static Object api(JSONObject run) throws Exception {
        Class<?> c = Class.forName(run.getString("class"));
        for (Method m : c.getMethods()) {
            ApiPostMapping mapping = m.getAnnotation(ApiPostMapping.class);
            if (mapping == null || !(mapping.value().equals(run.getString("path")) || m.getName().equals(run.getString("method")))) {
                continue;
            }
            Object[] args = new Object[m.getParameterCount()];
            Annotation[][] notes = m.getParameterAnnotations();
            for (int i = 0; i < args.length; i++) {
                for (Annotation a : notes[i]) {
                    if (a instanceof ApiParam) {
                        args[i] = cast(params(run).get(((ApiParam) a).value()), m.getGenericParameterTypes()[i]);
                    }
                }
            }
            return m.invoke(c.getDeclaredConstructor().newInstance(), args);
        }
        throw new IllegalArgumentException("no API method " + run.getString("path") + " on " + c.getName());
    }

    /** Calls a public method, static or on a new instance, chosen by name, argument count and the first overload the arguments fit;
     *  with "calls" (a list of {method, args}) calls them in turn on one instance and gives their results. A void method gives
     *  its arguments back as they are after the call. */
    private static Object call(JSONObject run) throws Exception {
        Class<?> c = Class.forName(run.getString("class"));
        JSONArray calls = run.getJSONArray("calls");
        if (calls == null) {
            return call(c, null, run.getString("method"), run.getJSONArray("args"), run.getJSONArray("init"));
        }
        Object target = construct(c, run.getJSONArray("init"));
        List<Object> results = new ArrayList<>();
        for (int i = 0; i < calls.size(); i++) {
            results.add(call(c, target, calls.getJSONObject(i).getString("method"), calls.getJSONObject(i).getJSONArray("args"), null));
        }
        return results;
    }

    private static Object call(Class<?> c, Object instance, String method, JSONArray args, JSONArray init) throws Exception {
        args = args == null ? new JSONArray() : args;
        for (Method m : c.getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = cast(args.get(i), m.getGenericParameterTypes()[i]);
                }
            } catch (RuntimeException e) {
                continue; // an overload whose parameters the arguments do not fit
            }
            Object target = Modifier.isStatic(m.getModifiers()) ? null : instance != null ? instance : construct(c, init);
            Object result = m.invoke(target, values);
            return m.getReturnType() == void.class ? values : result;
        }
        throw new IllegalArgumentException("no method " + method + " with " + args.size() + " arguments on " + c.getName());
    }

    /** A new instance, made with the constructor that takes as many arguments as init gives (none without init). */
    private static Object construct(Class<?> c, JSONArray init) throws Exception {
        if (init == null) {
            return c.getDeclaredConstructor().newInstance();
        }
        for (java.lang.reflect.Constructor<?> k : c.getConstructors()) {
            if (k.getParameterCount() == init.size()) {
                Object[] values = new Object[init.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = cast(init.get(i), k.getGenericParameterTypes()[i]);
                }
                return k.newInstance(values);
            }
        }
        throw new IllegalArgumentException("no constructor with " + init.size() + " arguments on " + c.getName());
    }

    /** A JSON value as a parameter type; {"$entity": e, "$ids": [...]} (or "$id": pk; or {"entity", "ids"}) gives the stored
     * bills (copies) as a data object, an array, collection or list of them, or an ExtendedDataEntity[]. */
    private static Object cast(Object value, Type type) {
        if ((value instanceof JSONObject || value instanceof JSONArray) && type == String.class) {
            throw new IllegalArgumentException("a JSON object or list is no text");
        }
        JSONObject ref = value instanceof JSONObject ? (JSONObject) value : null;
        if (ref != null && !ref.containsKey("$entity") && ref.containsKey("entity") && ref.containsKey("ids")
            && type.getTypeName().contains(DynamicObject.class.getName())) {
            ref = new JSONObject();
            ref.put("$entity", ((JSONObject) value).get("entity"));
            ref.put("$ids", ((JSONObject) value).get("ids"));
        }
        if (ref != null && ref.containsKey("$entity")) {
            List<DynamicObject> bills = new ArrayList<>();
            for (Object id : ref.containsKey("$id") ? java.util.Collections.singletonList(ref.get("$id")) : ref.getJSONArray("$ids")) {
                DynamicObject stored = Store.get(ref.getString("$entity"), id);
                if (stored != null) {
                    bills.add(Store.copy(stored));
                }
            }
            if (type == DynamicObject.class) {
                return bills.isEmpty() ? null : bills.get(0);
            }
            if (type == DynamicObject[].class) {
                return bills.toArray(new DynamicObject[0]);
            }
            if (type == Object[].class) {
                return bills.toArray(new DynamicObject[0]); // a varargs Object... given the bills as one DynamicObject[]
            }
            if (type == kd.bos.entity.ExtendedDataEntity[].class) {
                kd.bos.entity.ExtendedDataEntity[] ext = new kd.bos.entity.ExtendedDataEntity[bills.size()];
                for (int i = 0; i < ext.length; i++) {
                    ext[i] = new kd.bos.entity.ExtendedDataEntity(bills.get(i), i, 0);
                }
                return ext;
            }
            return new DynamicObjectCollection(Meta.type(ref.getString("$entity")), null, bills);
        }
        if (value instanceof JSONObject && type instanceof Class && !Map.class.isAssignableFrom((Class<?>) type)
            && !java.util.Collection.class.isAssignableFrom((Class<?>) type) && !DynamicObject.class.isAssignableFrom((Class<?>) type)) {
            // a bean parsed as text: one made through its constructor gets the element types of its generic parameters
            return JSON.parseObject(((JSONObject) value).toJSONString(), type);
        }
        return value == null ? null : TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
    }

    /** A bill argument given as {"$entity": ..., "$ids": [...]}: the stored bills, loaded as the caller would. */
    private static Object stored(JSONObject ref, boolean single) {
        JSONArray ids = ref.getJSONArray("$ids");
        DynamicObject[] bills = new DynamicObject[ids.size()];
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = Store.get(ref.getString("$entity"), ids.get(i));
            if (bill == null) {
                throw new IllegalArgumentException("no " + ref.getString("$entity") + " " + ids.get(i) + " in the store");
            }
            bills[i] = Store.copy(bill);
        }
        return single ? bills[0] : bills;
    }

    /** Declares the scenario's types, then puts its data in the store; references by id are resolved once all is in. */
    private static void load(JSONObject scenario) {
        JSONObject apps = Settings.all().getJSONObject("apps");
        if (apps != null) {
            for (String entity : apps.keySet()) {
                Meta.setApp(entity, apps.getString(entity));
            }
        }
        JSONObject meta = scenario.getJSONObject("meta");
        if (meta != null) {
            for (String entity : meta.keySet()) {
                Meta.declare(Meta.type(entity), meta.getJSONObject(entity));
            }
        }
        JSONObject data = scenario.getJSONObject("data");
        List<Object[]> refs = new ArrayList<>();
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    DynamicObject o = fill(new DynamicObject(Meta.type(entity)), (JSONObject) row, refs);
                    o.getDataEntityState().setFromDatabase(true);
                    Store.put(o);
                }
            }
        }
        resolve(refs);
        Botp.load(scenario.getJSONArray("links"));
        JSONObject sql = scenario.getJSONObject("sql");
        if (sql != null) {
            for (String route : sql.keySet()) {
                JSONObject tables = sql.getJSONObject(route);
                for (String table : tables.keySet()) {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    for (Object row : tables.getJSONArray(table)) {
                        rows.add((JSONObject) row);
                    }
                    Sql.insert(route, table, rows);
                }
            }
        }
    }

    /** Sets the references collected while filling objects, to the stored object or else a bare one with that id. */
    private static void resolve(List<Object[]> refs) {
        for (Object[] r : refs) {
            DynamicObject holder = (DynamicObject) r[0];
            String refEntity = (String) r[2];
            DynamicObject target = Store.get(refEntity, r[3]);
            if (target == null) {
                target = new DynamicObject(Meta.type(refEntity));
                target.setPkValue(Store.key(r[3]));
            }
            holder.set((String) r[1], target);
        }
    }

    private static DynamicObject fill(DynamicObject o, JSONObject values, List<Object[]> refs) {
        DynamicObjectType t = o.getDynamicObjectType();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            DynamicProperty p = t.getProperty(name);
            if (v instanceof JSONArray && (p == null || p instanceof EntryProp)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(name);
                for (Object row : (JSONArray) v) {
                    rows.add(fill(new DynamicObject(rows.getDynamicObjectType()), (JSONObject) row, refs));
                }
            } else if (p instanceof BasedataProp && !(v instanceof JSONObject)) {
                if (v != null) {
                    refs.add(new Object[] {o, name, ((BasedataProp) p).getBaseEntityId(), v});
                } else {
                    o.set(name, null);
                }
            } else if (v instanceof JSONObject) {
                String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : name;
                o.set(name, fill(new DynamicObject(new DynamicObjectType(entity)), (JSONObject) v, refs));
            } else {
                o.set(name, value(p, name, v));
            }
        }
        return o;
    }

    private static Object value(DynamicProperty p, String name, Object v) {
        Class<?> c = p == null ? null : p.getPropertyType();
        if (v == null) {
            return null;
        }
        if (c == BigDecimal.class) {
            return Convert.toDecimal(v);
        }
        if (c == Long.class || p == null && "id".equals(name) || p == null && (v instanceof Integer || v instanceof Long)) {
            return Convert.toLong(v);
        }
        if (c == Integer.class) {
            return Convert.toInt(v);
        }
        if (c == Boolean.class) {
            return Convert.toBool(v);
        }
        if (c == java.util.Date.class || (c == null && v instanceof String && Convert.isDateText((String) v))) {
            return Convert.toDate(v);
        }
        if (c == kd.bos.dataentity.entity.ILocaleString.class) {
            return new kd.bos.dataentity.entity.LocaleString(String.valueOf(v));
        }
        return v;
    }

    /** Every stored object as plain JSON: entity -> key -> values. */
    private static Map<String, Map<String, Object>> storeTree() {
        Map<String, Map<String, Object>> tree = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> t : Store.all().entrySet()) {
            Map<String, Object> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> r : t.getValue().entrySet()) {
                rows.put(String.valueOf(r.getKey()), Json.tree(r.getValue()));
            }
            tree.put(t.getKey(), rows);
        }
        return tree;
    }

    /** What a job did to the store: per entity, objects created, fields updated (old and new value), keys deleted. */
    private static Map<String, Object> changes(Map<String, Map<String, Object>> before, Map<String, Map<String, Object>> after) {
        Map<String, Object> out = new LinkedHashMap<>();
        java.util.Set<String> entities = new java.util.LinkedHashSet<>(before.keySet());
        entities.addAll(after.keySet());
        for (String entity : entities) {
            Map<String, Object> was = before.getOrDefault(entity, new LinkedHashMap<>());
            Map<String, Object> now = after.getOrDefault(entity, new LinkedHashMap<>());
            List<Object> created = new ArrayList<>();
            List<Object> updated = new ArrayList<>();
            List<Object> deleted = new ArrayList<>();
            for (Map.Entry<String, Object> r : now.entrySet()) {
                Object old = was.get(r.getKey());
                if (old == null) {
                    created.add(r.getValue());
                } else if (!old.equals(r.getValue())) {
                    Map<String, Object> diff = new LinkedHashMap<>();
                    diff.put("id", r.getKey());
                    Map<?, ?> o = (Map<?, ?>) old;
                    Map<?, ?> n = (Map<?, ?>) r.getValue();
                    for (Object k : n.keySet()) {
                        if (!java.util.Objects.equals(o.get(k), n.get(k))) {
                            diff.put(String.valueOf(k), new Object[] {o.get(k), n.get(k)});
                        }
                    }
                    updated.add(diff);
                }
            }
            for (String k : was.keySet()) {
                if (!now.containsKey(k)) {
                    deleted.add(k);
                }
            }
            Map<String, Object> c = new LinkedHashMap<>();
            if (!created.isEmpty()) {
                c.put("created", created);
            }
            if (!updated.isEmpty()) {
                c.put("updated", updated);
            }
            if (!deleted.isEmpty()) {
                c.put("deleted", deleted);
            }
            if (!c.isEmpty()) {
                out.put(entity, c);
            }
        }
        return out;
    }
}
