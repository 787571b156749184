/*
 * Orders the summary report's rows by org, counterparty type, counterparty and currency (those of
 * them the rows hold), empty values first.
 */
package kd.fi.arapcommon.report.sumv2.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class SortResults implements IDataXTransform {

    /**
     * These are the sort keys in order of priority; a key the rows do not hold is left out of the
     * comparison.
     */
    private static final String[] SORT_COLS = {"org", "asstacttype", "asstact", "currency"};

    private final ReportDataCtx ctx;

    public SortResults(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // All rows go through one reduce call and are sorted in memory, so the result follows the
        // ordering of compare.
        return srcData.reduceGroup(new SortReduceFunc(srcData.getRowMeta()));
    }

    private static class SortReduceFunc extends GroupReduceFunction {
        private static final long serialVersionUID = 1L;

        private final RowMeta rowMeta;
        private final List<Integer> sortIndexs = new ArrayList<>(4);

        SortReduceFunc(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
            List<String> names = Arrays.asList(rowMeta.getFieldNames());
            for (String col : SORT_COLS) {
                if (names.contains(col)) {
                    sortIndexs.add(names.indexOf(col));
                }
            }
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }

        @Override
        public void reduce(Iterable<RowX> rows, Collector collector) {
            List<RowX> list = new ArrayList<>();
            // Copies the rows into a list so they can be sorted.
            rows.forEach(list::add);
            // List.sort is stable, so rows equal on every key keep the order they arrived in.
            list.sort(this::compare);
            list.forEach(collector::collect);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private int compare(RowX a, RowX b) {
            for (int index : sortIndexs) {
                Object x = a.get(index);
                Object y = b.get(index);
                int c;
                if (x == null || y == null) {
                    // A null sorts before any value, and two nulls count as equal.
                    c = x == null ? (y == null ? 0 : -1) : 1;
                } else if (x instanceof Long && y instanceof Long) {
                    // Two Longs are compared exactly; other numbers, such as a Long against an
                    // Integer, are compared as doubles, so 3L and 3 count as equal.
                    c = Long.compare((Long) x, (Long) y);
                } else if (x instanceof Number && y instanceof Number) {
                    c = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                } else if (x instanceof Comparable && x.getClass() == y.getClass()) {
                    c = ((Comparable) x).compareTo(y);
                } else {
                    c = String.valueOf(x).compareTo(String.valueOf(y));
                }
                // The first key that differs decides the order; later keys only break ties.
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        }
    }
}
