/*
 * A group aggregate that keeps a single value of a column: the first non-null value met in the
 * group, or null when every row is null. DataSetUtils uses it to carry the columns that are
 * neither grouped nor summed into a grouped result.
 */
package kd.fi.arapcommon.report;

import kd.bos.algo.AggFunction;
import kd.bos.algo.DataType;

public class SingleValAggFunction<T> extends AggFunction<T> {

    private static final long serialVersionUID = 1L;

    public SingleValAggFunction(DataType resultType) {
        super(resultType);
    }

    @Override
    public T newValue() {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T add(T acc, Object value) {
        return acc != null ? acc : (T) value;
    }

    @Override
    public Object result(T acc) {
        return acc;
    }
}
