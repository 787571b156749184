/*
 * Checks that DataSetUtils.union matches the second data set's columns to the first set's columns
 * by field name, not by position.
 */
package kd.fi.arapcommon.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import host.algo.MemDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class DataSetUtilsTest {
    @Test
    public void unionFillsTheColumnsTheSecondSetLacksWithNull() {
        List<Object[]> rows1 = new ArrayList<>();
        rows1.add(new Object[]{1L, new BigDecimal("10"), "raw"});
        DataSet ds1 = new MemDataSet(new RowMeta(new Field[]{new Field("org", DataType.LongType),
                new Field("amount", DataType.BigDecimalType), new Field("remark", DataType.StringType)}), rows1);
        List<Object[]> rows2 = new ArrayList<>();
        // The second set lists amount before org and has no remark, so its row must be reordered
        // by name and padded.
        rows2.add(new Object[]{new BigDecimal("10"), 1L});
        DataSet ds2 = new MemDataSet(new RowMeta(new Field[]{new Field("amount", DataType.BigDecimalType),
                new Field("org", DataType.LongType)}), rows2);

        List<Object[]> union = ((MemDataSet) DataSetUtils.union(ds1, ds2)).rows();
        assertEquals(2, union.size());
        // The appended row comes out as org 1, amount 10 and a null remark, in the first set's
        // column order.
        assertArrayEquals(new Object[]{1L, new BigDecimal("10"), null}, union.get(1));
    }
}
