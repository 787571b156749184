/* Stand-in for the ERP platform: the in-memory data set behind kd.bos.algo.DataSet. Rows are Object
 * arrays in field order holding Long/Integer/BigDecimal/String/Date/Boolean/null. next and for-each
 * consume rows; every operation works on the rows not yet read, leaves them unread here and gives a
 * new data set. */
package host.algo;

import host.Convert;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final Map<String, Integer> index;
    private int cursor;
    private boolean closed;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows == null ? new ArrayList<>() : rows;
        this.index = indexOf(meta);
    }

    /** The rows not yet read. */
    public List<Object[]> rows() {
        return new ArrayList<>(rest());
    }

    public static DataType typeOf(Class<?> c) {
        if (c == null) {
            return DataType.AnyType;
        }
        if (c == Long.class || c == long.class) {
            return DataType.LongType;
        }
        if (c == Integer.class || c == int.class || c == Short.class || c == short.class || c == Byte.class || c == byte.class) {
            return DataType.IntegerType;
        }
        if (Number.class.isAssignableFrom(c) || c == double.class || c == float.class) {
            return DataType.BigDecimalType;
        }
        if (c == String.class || c == Character.class || c == char.class) {
            return DataType.StringType;
        }
        if (Timestamp.class.isAssignableFrom(c)) {
            return DataType.TimestampType;
        }
        if (Date.class.isAssignableFrom(c)) {
            return DataType.DateType;
        }
        if (c == Boolean.class || c == boolean.class) {
            return DataType.BooleanType;
        }
        return DataType.AnyType;
    }

    static Map<String, Integer> indexOf(RowMeta meta) {
        Map<String, Integer> index = new HashMap<>();
        for (int i = meta.getFieldCount() - 1; i >= 0; i--) {
            index.put(meta.getFieldName(i), i);
        }
        for (int i = meta.getFieldCount() - 1; i >= 0; i--) {
            index.putIfAbsent(meta.getFieldName(i).toLowerCase(), i);
        }
        return index;
    }

    /** The position of a field, matched exactly or else ignoring case; null when absent. */
    static Integer find(Map<String, Integer> index, String name) {
        Integer i = index.get(name);
        return i != null ? i : index.get(name.toLowerCase());
    }

    private List<Object[]> rest() {
        if (closed) {
            throw new IllegalStateException("data set is closed");
        }
        return rows.subList(cursor, rows.size());
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return !closed && cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, index, rows.get(cursor++));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rest()));
    }

    @Override
    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (Boolean.TRUE.equals(Convert.toBool(e.eval(r)))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet select(String fields) {
        return project(Expr.items(fields, meta));
    }

    @Override
    public DataSet select(String[] fields) {
        List<Expr> items = new ArrayList<>();
        for (String f : fields) {
            items.addAll(Expr.items(f, meta));
        }
        return project(items);
    }

    private DataSet project(List<Expr> items) {
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(items.get(i).name, items.get(i).type);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] o = new Object[fields.length];
            for (int i = 0; i < o.length; i++) {
                o[i] = items.get(i).eval(r);
            }
            out.add(o);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet addField(String expr, String name) {
        Expr e = Expr.parse(expr, meta);
        int n = meta.getFieldCount();
        Field[] fields = Arrays.copyOf(meta.getFields(), n + 1);
        fields[n] = new Field(name, e.type);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] o = Arrays.copyOf(r, n + 1);
            o[n] = e.eval(r);
            out.add(o);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet removeFields(String[] names) {
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            boolean drop = false;
            for (String n : names) {
                drop |= meta.getFieldName(i).equalsIgnoreCase(n.trim());
            }
            if (!drop) {
                keep.add(i);
            }
        }
        Field[] fields = new Field[keep.size()];
        for (int k = 0; k < fields.length; k++) {
            fields[k] = meta.getField(keep.get(k));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] o = new Object[fields.length];
            for (int k = 0; k < o.length; k++) {
                o[k] = r[keep.get(k)];
            }
            out.add(o);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet union(DataSet other) {
        if (other.getRowMeta().getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union of data sets with different field counts: "
                    + Arrays.toString(meta.getFieldNames()) + " and " + Arrays.toString(other.getRowMeta().getFieldNames()));
        }
        List<Object[]> out = new ArrayList<>(rest());
        if (other instanceof MemDataSet) {
            out.addAll(((MemDataSet) other).rest());
        } else {
            int n = meta.getFieldCount();
            for (Row r : other) {
                Object[] o = new Object[n];
                for (int i = 0; i < n; i++) {
                    o[i] = r.get(i);
                }
                out.add(o);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Expr> keys = new ArrayList<>();
        for (String f : fields) {
            for (String part : f.split(",")) {
                if (!part.trim().isEmpty()) {
                    keys.add(Expr.order(part, meta));
                }
            }
        }
        List<Object[]> out = new ArrayList<>(rest());
        out.sort((a, b) -> {
            for (Expr k : keys) {
                int c = Convert.compare(k.eval(a), k.eval(b));
                if (c != 0) {
                    return k.desc ? -c : c;
                }
            }
            return 0;
        });
        return new MemDataSet(meta, out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new MemGroupBy(meta, new ArrayList<>(rest()), fields == null ? new String[0] : fields);
    }
}
