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
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.schedule.executor.AbstractTask;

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
        RequestContext.load(scenario.getJSONObject("context"));
        Settings.load(scenario.getJSONObject("settings"));
        load(scenario);
        Map<String, Map<String, Object>> before = storeTree();
        JSONObject run = scenario.getJSONObject("run");
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            out.put("result", start(run));
        } catch (InvocationTargetException e) {
            out.put("error", String.valueOf(e.getCause()));
        } catch (Exception e) {
            out.put("error", String.valueOf(e));
        }
        out.put("changes", changes(before, storeTree()));
        Map<String, ?> sql = Sql.dump();
        if (!sql.isEmpty()) {
            out.put("sql", sql);
        }
        if (!Calls.all().isEmpty()) {
            out.put("calls", Calls.all());
        }
        return (JSONObject) Json.tree(out);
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
            case "call":
                return call(run);
            case "task": {
                AbstractTask task = Settings.instance(run.getString("class"), AbstractTask.class);
                task.execute(RequestContext.get(), params(run));
                return "done";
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
            default:
                throw new IllegalArgumentException("unknown run kind: " + kind);
        }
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

    /** Calls a public method, static or on a new instance, chosen by name and argument count. */
    private static Object call(JSONObject run) throws Exception {
        Class<?> c = Class.forName(run.getString("class"));
        JSONArray args = run.getJSONArray("args") == null ? new JSONArray() : run.getJSONArray("args");
        for (Method m : c.getMethods()) {
            if (!m.getName().equals(run.getString("method")) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = cast(args.get(i), m.getGenericParameterTypes()[i]);
            }
            Object target = Modifier.isStatic(m.getModifiers()) ? null : c.getDeclaredConstructor().newInstance();
            return m.invoke(target, values);
        }
        throw new IllegalArgumentException("no method " + run.getString("method") + " with " + args.size() + " arguments on " + c.getName());
    }

    private static Object cast(Object value, Type type) {
        if (value instanceof JSONObject && type instanceof Class && !Map.class.isAssignableFrom((Class<?>) type)
            && !java.util.Collection.class.isAssignableFrom((Class<?>) type) && !DynamicObject.class.isAssignableFrom((Class<?>) type)) {
            // a bean parsed as text: one made through its constructor gets the element types of its generic parameters
            return JSON.parseObject(((JSONObject) value).toJSONString(), type);
        }
        return value == null ? null : TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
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
