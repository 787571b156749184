/* Stand-in for the ERP platform: a custom aggregate for GroupbyDataSet.agg. Per group the host calls
 * newValue once, add for each row's value of the field (in row order), then result once. */
package kd.bos.algo;

import java.io.Serializable;

public abstract class AggFunction<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DataType resultType;

    protected AggFunction(DataType resultType) {
        this.resultType = resultType;
    }

    /** The result column's type; AnyType keeps the type of the aggregated field. */
    public DataType getResultType() {
        return resultType;
    }

    public abstract T newValue();

    public abstract T add(T acc, Object value);

    public abstract Object result(T acc);
}
