/* Stand-in for the ERP platform: a row-by-row map over a data set, with the layout of its output. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract RowMeta getResultRowMeta();

    public abstract RowX map(RowX row);
}
