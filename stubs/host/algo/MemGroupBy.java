/* Stand-in for the ERP platform: grouping of an in-memory data set, groups in order of first appearance. */
package host.algo;

import host.Convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;

final class MemGroupBy implements GroupbyDataSet {
    private static final class Agg {
        final String name;
        final DataType type;
        final Expr source; // null for count
        final AggFunction<Object> function; // null for sum and count

        Agg(String name, DataType type, Expr source, AggFunction<Object> function) {
            this.name = name;
            this.type = type;
            this.source = source;
            this.function = function;
        }
    }

    private final RowMeta meta;
    private final List<Object[]> rows;
    private final List<Expr> keys = new ArrayList<>();
    private final List<Agg> aggs = new ArrayList<>();

    MemGroupBy(RowMeta meta, List<Object[]> rows, String[] fields) {
        this.meta = meta;
        this.rows = rows;
        for (String f : fields) {
            keys.addAll(Expr.items(f, meta));
        }
    }

    @Override
    public GroupbyDataSet sum(String field) {
        Expr e = Expr.items(field, meta).get(0);
        boolean whole = e.type == DataType.LongType || e.type == DataType.IntegerType;
        aggs.add(new Agg(e.name, whole ? DataType.LongType : DataType.BigDecimalType, e, null));
        return this;
    }

    @Override
    public GroupbyDataSet count(String alias) {
        aggs.add(new Agg(alias, DataType.LongType, null, null));
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public GroupbyDataSet agg(AggFunction<?> function, String field, String alias) {
        Expr e = Expr.parse(field, meta);
        DataType t = function.getResultType() == null || function.getResultType() == DataType.AnyType
                ? e.type : function.getResultType();
        aggs.add(new Agg(alias, t, e, (AggFunction<Object>) function));
        return this;
    }

    @Override
    public DataSet finish() {
        int nk = keys.size();
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            List<Object> key = new ArrayList<>(nk);
            for (Expr k : keys) {
                key.add(Convert.key(k.eval(r)));
            }
            Object[] out = groups.get(key);
            if (out == null) {
                out = new Object[nk + aggs.size()];
                for (int i = 0; i < nk; i++) {
                    out[i] = keys.get(i).eval(r);
                }
                for (int a = 0; a < aggs.size(); a++) {
                    Agg g = aggs.get(a);
                    out[nk + a] = g.function != null ? g.function.newValue() : g.source == null ? (Object) 0L : null;
                }
                groups.put(key, out);
            }
            for (int a = 0; a < aggs.size(); a++) {
                Agg g = aggs.get(a);
                Object acc = out[nk + a];
                if (g.function != null) {
                    out[nk + a] = g.function.add(acc, g.source.eval(r));
                } else if (g.source == null) {
                    out[nk + a] = (Long) acc + 1;
                } else {
                    BigDecimal v = Convert.toDecimal(g.source.eval(r));
                    if (v != null) {
                        out[nk + a] = acc == null ? v : ((BigDecimal) acc).add(v);
                    }
                }
            }
        }
        List<Object[]> result = new ArrayList<>(groups.values());
        for (Object[] out : result) {
            for (int a = 0; a < aggs.size(); a++) {
                Agg g = aggs.get(a);
                if (g.function != null) {
                    out[nk + a] = g.function.result(out[nk + a]);
                } else if (g.type == DataType.LongType && out[nk + a] != null) {
                    out[nk + a] = Convert.toLong(out[nk + a]);
                }
            }
        }
        Field[] fields = new Field[nk + aggs.size()];
        for (int i = 0; i < nk; i++) {
            fields[i] = new Field(keys.get(i).name, keys.get(i).type);
        }
        for (int a = 0; a < aggs.size(); a++) {
            fields[nk + a] = new Field(aggs.get(a).name, aggs.get(a).type);
        }
        return new MemDataSet(new RowMeta(fields), result);
    }
}
