/* Stand-in for the ERP platform: reads property paths such as org.id or entry.amount off a stored object. */
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Paths {
    private Paths() {
    }

    /** One record a path is read on: a top object, and the entry row in scope when the query runs per entry row. */
    public static final class Ctx {
        public final DynamicObject top;
        public final String entry;
        public final DynamicObject row;

        public Ctx(DynamicObject top, String entry, DynamicObject row) {
            this.top = top;
            this.entry = entry;
            this.row = row;
        }
    }

    /** All values the path reaches; an entry not in scope is read on each of its rows. */
    public static List<Object> values(Ctx ctx, String path) {
        List<Object> out = new ArrayList<>();
        String[] segs = path.trim().split("\\.");
        DynamicObject start = ctx.top;
        int i = 0;
        if (ctx.entry != null && segs[0].equalsIgnoreCase(ctx.entry)) {
            start = ctx.row;
            i = 1;
        } else if (!ctx.top.containsProperty(segs[0])) {
            String entry = Meta.entryOf(ctx.top.getDynamicObjectType(), segs[0]);
            if (entry != null && entry.equalsIgnoreCase(ctx.entry)) {
                start = ctx.row;
            } else if (entry != null) {
                for (DynamicObject row : ctx.top.getDynamicObjectCollection(entry)) {
                    walk(row, segs, 0, out);
                }
                return out;
            }
        }
        if (i == segs.length) {
            out.add(start.getPkValue());
        } else {
            walk(start, segs, i, out);
        }
        return out;
    }

    /** The first value a path reaches, or null. */
    public static Object value(Ctx ctx, String path) {
        List<Object> all = values(ctx, path);
        return all.isEmpty() ? null : all.get(0);
    }

    private static void walk(DynamicObject cur, String[] segs, int i, List<Object> out) {
        Object v = cur.get(segs[i]);
        if (v instanceof DynamicObjectCollection) {
            if (i == segs.length - 1) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    out.add(pkOf(row));
                }
            } else {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    walk(row, segs, i + 1, out);
                }
            }
        } else if (i == segs.length - 1) {
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        } else if (v instanceof DynamicObject) {
            walk((DynamicObject) v, segs, i + 1, out);
        } else {
            out.add(null);
        }
    }

    /** A row of a multi-reference field holds the referenced object under fbasedataid. */
    private static Object pkOf(DynamicObject row) {
        Object ref = row.containsProperty("fbasedataid") ? row.get("fbasedataid") : null;
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : row.getPkValue();
    }
}
