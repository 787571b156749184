/* Stand-in for the ERP platform: rows of one layout held in memory; map runs a map function row by row, reduceGroup
 * hands all rows as one group to a group-reduce function. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;

public class DataSetX {
    private final RowMeta rowMeta;
    private final List<RowX> rows;

    public DataSetX(RowMeta rowMeta, List<RowX> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public List<RowX> rows() {
        return rows;
    }

    public DataSetX map(MapFunction f) {
        List<RowX> out = new ArrayList<>(rows.size());
        for (RowX row : rows) {
            out.add(f.map(row));
        }
        return new DataSetX(f.getResultRowMeta(), out);
    }

    public DataSetX reduceGroup(GroupReduceFunction f) {
        List<RowX> out = new ArrayList<>();
        f.reduce(rows, out::add);
        return new DataSetX(f.getResultRowMeta(), out);
    }
}
