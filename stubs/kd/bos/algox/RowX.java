/* Stand-in for the ERP platform: a mutable row handed to map and reduce functions; getters convert leniently. */
package kd.bos.algox;

import host.Convert;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;


public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return Convert.toStr(values[index]);
    }

    public Long getLong(int index) {
        return Convert.toLong(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return Convert.toDecimal(values[index]);
    }

    public Date getDate(int index) {
        return Convert.toDate(values[index]);
    }
}
