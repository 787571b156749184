/* Stand-in for the ERP platform: the Java type of a data set column type. */
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;

public class ORMUtil {
    public static Class<?> getPropertyType(DataType type) {
        if (type == DataType.LongType) {
            return Long.class;
        }
        if (type == DataType.IntegerType) {
            return Integer.class;
        }
        if (type == DataType.BigDecimalType) {
            return BigDecimal.class;
        }
        if (type == DataType.DateType || type == DataType.TimestampType) {
            return Date.class;
        }
        if (type == DataType.BooleanType) {
            return Boolean.class;
        }
        return type == DataType.StringType ? String.class : Object.class;
    }
}
