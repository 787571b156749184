/*
 * Tags write-back rows sent to another app so that the receiving app can tell a resent row from a
 * new one: every row of one call gets the same key under "idempotentkey", and a row that already
 * carries a key (a retry of rows sent before) keeps it.
 */
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

public class IdempotentParamHelper {

    private static final String IDEMPOTENT_KEY = "idempotentkey";

    public static void addIdempotentParam(List<Map<String, Object>> rowList) {
        if (rowList == null || rowList.isEmpty()) {
            return;
        }
        long key = DB.genGlobalLongId();
        for (Map<String, Object> row : rowList) {
            row.putIfAbsent(IDEMPOTENT_KEY, key);
        }
    }
}
