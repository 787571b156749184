/* Stand-in for the ERP platform: a filter over property paths, evaluated in memory; and/or nest further filters. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Convert;
import host.Paths;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** Adds a filter that must hold too; changes this filter and returns it. */
    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return nests;
    }

    /** Every property path this filter and its nests read. */
    public List<String> properties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        for (QFilterNest n : nests) {
            all.addAll(n.getFilter().properties());
        }
        return all;
    }

    /** Whether a record satisfies the filter; nests apply left to right, as written. */
    public boolean test(Paths.Ctx ctx) {
        boolean r = testSelf(ctx);
        for (QFilterNest n : nests) {
            r = "and".equals(n.getOp()) ? r && n.getFilter().test(ctx) : r || n.getFilter().test(ctx);
        }
        return r;
    }

    private boolean testSelf(Paths.Ctx ctx) {
        if ("1".equals(property) && "=".equals(cp)) {
            return Convert.same(1, value);
        }
        for (Object v : Paths.values(ctx, property)) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        v = Convert.scalar(v);
        switch (cp) {
            case "=": return Convert.same(v, value);
            case "!=": case "<>": return v != null && !Convert.same(v, value) || v == null && value != null;
            case ">": return v != null && Convert.compare(v, value) > 0;
            case ">=": return v != null && Convert.compare(v, value) >= 0;
            case "<": return v != null && Convert.compare(v, value) < 0;
            case "<=": return v != null && Convert.compare(v, value) <= 0;
            case "in": return inValues(v);
            case "not in": return !inValues(v);
            case "is null": return v == null;
            case "is not null": return v != null;
            case "like": case "ftlike": return v != null && like(v.toString(), String.valueOf(value));
            case "not like": return v == null || !like(v.toString(), String.valueOf(value));
            default: throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private static boolean like(String text, String pattern) {
        if (!pattern.contains("%") && !pattern.contains("_")) {
            return text.contains(pattern);
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return text.matches(re.toString());
    }

    private boolean inValues(Object v) {
        Collection<?> all;
        if (value instanceof Collection) {
            all = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            all = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) value) {
                l.add(x);
            }
            all = l;
        } else {
            all = Arrays.asList(value);
        }
        for (Object a : all) {
            if (Convert.same(v, a)) {
                return true;
            }
        }
        return false;
    }

    public String toSerializedString() {
        JSONObject o = new JSONObject(true);
        o.put("property", property);
        o.put("cp", cp);
        o.put("value", value);
        List<Object> n = new ArrayList<>();
        for (QFilterNest nest : nests) {
            JSONObject j = new JSONObject(true);
            j.put("op", nest.getOp());
            j.put("filter", JSON.parseObject(nest.getFilter().toSerializedString()));
            n.add(j);
        }
        o.put("nests", n);
        return o.toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        JSONObject o = JSON.parseObject(text);
        QFilter f = new QFilter(o.getString("property"), o.getString("cp"), o.get("value"));
        for (Object n : o.getJSONArray("nests")) {
            JSONObject j = (JSONObject) n;
            f.nests.add(new QFilterNest(j.getString("op"), fromSerializedString(j.getJSONObject("filter").toJSONString())));
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (QFilterNest n : nests) {
            s.append(' ').append(n.getOp()).append(' ').append(n.getFilter());
        }
        return s.append(')').toString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
