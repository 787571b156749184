/* Stand-in for the ERP platform: one row of an in-memory data set. */
package host.algo;

import host.Convert;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

final class MemRow implements Row {
    private final RowMeta meta;
    private final Map<String, Integer> index;
    private final Object[] values;

    MemRow(RowMeta meta, Map<String, Integer> index, Object[] values) {
        this.meta = meta;
        this.index = index;
        this.values = values;
    }

    private int at(String field) {
        Integer i = MemDataSet.find(index, field);
        if (i == null) {
            throw new IllegalArgumentException("no field '" + field + "' in " + Arrays.toString(meta.getFieldNames()));
        }
        return i;
    }

    @Override
    public Object get(int i) {
        return values[i];
    }

    @Override
    public Object get(String field) {
        return values[at(field)];
    }

    @Override
    public Long getLong(String field) {
        return Convert.toLong(get(field));
    }

    @Override
    public Integer getInteger(String field) {
        return Convert.toInt(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return Convert.toDecimal(get(field));
    }

    @Override
    public String getString(String field) {
        return Convert.toStr(get(field));
    }

    @Override
    public Date getDate(String field) {
        return Convert.toDate(get(field));
    }

    @Override
    public Boolean getBoolean(String field) {
        return Convert.toBool(get(field));
    }
}
