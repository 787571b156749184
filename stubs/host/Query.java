/* Stand-in for the ERP platform: queries over the store: one flat row per matched object, or per entry row when an entry field is selected. */
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.algo.MemDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The stored objects of an entity that pass all filters (an entry condition holds when one row meets it). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : Store.rows(entity)) {
            if (passes(new Paths.Ctx(o, null, null), filters)) {
                out.add(o);
            }
        }
        return out;
    }

    public static boolean passes(Paths.Ctx ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Splits "a, b.c, d as x" into its items at top-level commas. */
    public static List<String> items(String select) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : (select == null ? "" : select).toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0) {
            items.add(cur.toString().trim());
        }
        items.removeIf(String::isEmpty);
        return items;
    }

    /** [path, name] of one select item: "path", "path as name" or "path name". */
    public static String[] pathAndName(String item) {
        String[] parts = item.trim().split("(?i)\\s+as\\s+");
        if (parts.length == 1 && parts[0].matches("[\\w.]+\\s+\\w+")) {
            parts = parts[0].split("\\s+");
        }
        return parts.length > 1 ? new String[] {parts[0].trim(), parts[1].trim()} : new String[] {parts[0], parts[0]};
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        List<String[]> cols = new ArrayList<>();
        for (String item : items(select)) {
            cols.add(pathAndName(item));
        }
        for (Paths.Ctx ctx : records(entity, cols, filters, orderBy, top)) {
            DynamicObject row = new DynamicObject(type);
            for (String[] c : cols) {
                row.set(c[1], Paths.value(ctx, c[0]));
            }
            out.add(row);
        }
        return out;
    }

    public static DataSet dataSet(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> cols = new ArrayList<>();
        for (String item : items(select)) {
            cols.add(pathAndName(item));
        }
        List<Object[]> rows = new ArrayList<>();
        if (cols.size() == 1 && cols.get(0)[0].matches("(?i)count\\(.*\\)")) {
            // a count: one row with the number of matched records
            rows.add(new Object[] {records(entity, new ArrayList<>(), filters, null, top).size()});
            return new MemDataSet(meta(cols, rows), rows);
        }
        for (Paths.Ctx ctx : records(entity, cols, filters, orderBy, top)) {
            Object[] r = new Object[cols.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = Paths.value(ctx, cols.get(i)[0]);
            }
            rows.add(r);
        }
        return new MemDataSet(meta(cols, rows), rows);
    }

    /** Field types of a data set, taken from the first value found in each column (text where all are null). */
    public static RowMeta meta(List<String[]> cols, List<Object[]> rows) {
        Field[] fields = new Field[cols.size()];
        for (int i = 0; i < fields.length; i++) {
            Class<?> c = String.class;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    c = r[i].getClass();
                    break;
                }
            }
            fields[i] = new Field(cols.get(i)[1], MemDataSet.typeOf(c));
        }
        return new RowMeta(fields);
    }

    /** The records a query walks: per entry row of the first entry a selected field reaches, else per object. */
    public static List<Paths.Ctx> records(String entity, List<String[]> cols, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType t = Meta.type(entity);
        String entry = null;
        for (String[] c : cols) {
            entry = entry != null ? entry : Meta.entryOf(t, c[0]);
        }
        List<Paths.Ctx> out = new ArrayList<>();
        for (DynamicObject o : Store.rows(entity)) {
            if (entry == null) {
                Paths.Ctx ctx = new Paths.Ctx(o, null, null);
                if (passes(ctx, filters)) {
                    out.add(ctx);
                }
                continue;
            }
            for (DynamicObject row : o.getDynamicObjectCollection(entry)) {
                Paths.Ctx ctx = new Paths.Ctx(o, entry, row);
                if (passes(ctx, filters)) {
                    out.add(ctx);
                }
            }
        }
        sort(out, orderBy, cols);
        return top >= 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    private static void sort(List<Paths.Ctx> rows, String orderBy, List<String[]> cols) {
        Comparator<Paths.Ctx> cmp = null;
        for (String item : items(orderBy)) {
            String[] p = item.trim().split("\\s+");
            String path = p[0];
            for (String[] c : cols) {
                path = c[1].equalsIgnoreCase(p[0]) ? c[0] : path;
            }
            String key = path;
            Comparator<Paths.Ctx> one = (a, b) -> Convert.compare(Paths.value(a, key), Paths.value(b, key));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                one = one.reversed();
            }
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        if (cmp != null) {
            rows.sort(cmp);
        }
    }

    /** Primary keys of the objects matching the filters, in store order. */
    public static Set<Object> ids(String entity, QFilter[] filters) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject o : find(entity, filters)) {
            ids.add(o.getPkValue());
        }
        return ids;
    }
}
