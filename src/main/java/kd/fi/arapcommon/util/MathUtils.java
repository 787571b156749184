/*
 * Provides null-tolerant BigDecimal helpers: sums over DynamicObject collections and over pairs
 * treat null as zero, and a sign check compares two amounts.
 */
package kd.fi.arapcommon.util;

import java.math.BigDecimal;
import java.util.function.Predicate;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 数学计算工具类
 */
public class MathUtils {

    /**
     * 累加DynamicObjectCollection中的某个字段
     * @param predicate 过滤条件
     */
    public static BigDecimal sumBigDecimalField(DynamicObjectCollection dynamicObjects, Predicate<DynamicObject> predicate, String field) {
        Stream<DynamicObject> stream = dynamicObjects.stream();
        // A null predicate sums every row.
        if (predicate != null) {
            stream = stream.filter(predicate);
        }
        // Null field values count as zero and the reduction starts at zero, so an empty or fully
        // filtered collection gives BigDecimal.ZERO.
        return stream.map(detail -> {
            BigDecimal decimal = detail.getBigDecimal(field);
            return decimal == null ? BigDecimal.ZERO : decimal;
        }).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 累加DynamicObjectCollection中的某个字段
     */
    public static BigDecimal sumBigDecimalField(DynamicObjectCollection dynamicObjects, String field) {
        return sumBigDecimalField(dynamicObjects, null, field);
    }

    /**
     * 汇总两个金额值
     */
    public static BigDecimal sumBigDecimal(BigDecimal value1, BigDecimal value2) {
        // Null operands count as zero, so two nulls give zero rather than null.
        if (value1 == null) {
            value1 = BigDecimal.ZERO;
        }
        if (value2 == null) {
            value2 = BigDecimal.ZERO;
        }
        return value1.add(value2);
    }

    /**
     * 校验两个值的符号是否相反
     */
    public static boolean isOppositeSign(BigDecimal number1, BigDecimal number2) {
        if (number1 == null || number2 == null) {
            return false;
        }
        int sign1 = number1.signum();
        int sign2 = number2.signum();
        // Zero or null on either side is never opposite: -3 and 2 give true, while 0 and -1 give
        // false.
        return sign1 != 0 && sign2 != 0 && sign1 == -sign2;
    }

}
