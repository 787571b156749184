/*
 * The extra columns of the manual settlement grids: the extension fields configured for the
 * settlement records of a side's entity (SettleExtDataLoader). On the main grid a column has the
 * bill field's key, on the assisting grid the key with the prefix asst_. The form hides all of a
 * side's extra columns before each fill and shows again those its provider lists.
 */
package kd.fi.arapcommon.service.ext;

import kd.bos.form.IFormView;
import kd.fi.arapcommon.util.StringUtils;

public class ManualSettleExtColumnHelper {

    /**
     * Hides every extra column of the main (isMain) or assisting grid, the side's entity taken
     * from the page cache (mainEntity, asstEntity).
     */
    public static void visibleAllExtColumns(IFormView view, boolean isMain) {
        String entity = view.getPageCache().get(isMain ? "mainEntity" : "asstEntity");
        if (StringUtils.isEmpty(entity)) {
            return;
        }
        for (SettleRecordExtDataListKeyVO key : SettleExtDataLoader.loadSettleRecordExtListKeys(entity)) {
            view.setVisible(Boolean.FALSE, getColumnKey(key.getBillKey(), isMain));
        }
    }

    /**
     * The grid column of a bill's extension field on the main or assisting grid.
     */
    public static String getColumnKey(String billKey, boolean isMain) {
        return isMain ? billKey : "asst_" + billKey;
    }
}
