/* Stand-in for the ERP platform: helpers of report data transforms. */
package kd.bplat.scmc.report.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;

public class TransformUtil {
    /** Position of each named column in the layout; names the layout lacks are left out. */
    public static Map<String, Integer> buildIndexs(RowMeta rowMeta, List<String> columns) {
        List<String> names = Arrays.asList(rowMeta.getFieldNames());
        Map<String, Integer> indexs = new HashMap<>();
        for (String c : columns) {
            if (names.contains(c)) {
                indexs.put(c, names.indexOf(c));
            }
        }
        return indexs;
    }
}
