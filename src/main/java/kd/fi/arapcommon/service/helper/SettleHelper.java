/*
 * Counterparty checks of the rows selected on the manual settlement grids. The main grid keeps a
 * row's counterparty in asstacttype, asstact and asstactname, the assisting grid in the same keys
 * with the prefix asst_. Rows are grouped by counterparty type; within a type a counterparty is
 * told by its id, or by its name when the row has no counterparty object. A side matches when all
 * its rows have one counterparty, and the two sides match when each matches and it is the same one.
 */
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class SettleHelper {

    /**
     * The selected rows of the main (isMain) or assisting grid by counterparty type.
     */
    public static Map<String, List<DynamicObject>> getAsstTypeToAssListMap(IDataModel model, boolean isMain, int[] selectRows) {
        String prefix = isMain ? "" : "asst_";
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>(2);
        for (int selectRow : selectRows) {
            DynamicObject row = model.getEntryRowEntity(isMain ? "mainbill" : "asstbill", selectRow);
            String asstType = row.getString(prefix + "asstacttype");
            map.computeIfAbsent(asstType == null ? "" : asstType, k -> new ArrayList<>(8)).add(row);
        }
        return map;
    }

    /**
     * Whether all selected rows of one side have one counterparty.
     */
    public static boolean isAsstMatch(IDataModel model, boolean isMain, int[] selectRows, Map<String, List<DynamicObject>> asstTypeToRows) {
        return getAsstKeys(isMain, asstTypeToRows).size() <= 1;
    }

    /**
     * Whether the selected rows of both sides have one and the same counterparty.
     */
    public static boolean isAsstMatch(IDataModel model, int[] mainSelectRows, Map<String, List<DynamicObject>> mainAsstTypeToRows,
            int[] asstSelectRows, Map<String, List<DynamicObject>> asstAsstTypeToRows) {
        Set<String> mainKeys = getAsstKeys(true, mainAsstTypeToRows);
        Set<String> asstKeys = getAsstKeys(false, asstAsstTypeToRows);
        return mainKeys.size() == 1 && mainKeys.equals(asstKeys);
    }

    /**
     * The distinct counterparties of the rows, each as type and id (or name).
     */
    private static Set<String> getAsstKeys(boolean isMain, Map<String, List<DynamicObject>> asstTypeToRows) {
        String prefix = isMain ? "" : "asst_";
        Set<String> keys = new HashSet<>(2);
        for (Map.Entry<String, List<DynamicObject>> type : asstTypeToRows.entrySet()) {
            for (DynamicObject row : type.getValue()) {
                DynamicObject asstact = row.getDynamicObject(prefix + "asstact");
                String asst = asstact != null ? "id:" + asstact.getPkValue() : "name:" + row.getString(prefix + "asstactname");
                keys.add(type.getKey() + "|" + asst);
            }
        }
        return keys;
    }
}
