/* Stand-in for the ERP platform: one column of a data set, with its name and data type. */
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
    }

    public String getName() {
        return name;
    }

    /** The column's alias, which is its name. */
    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }
}
