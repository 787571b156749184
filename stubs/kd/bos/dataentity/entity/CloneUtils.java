/* Stand-in for the ERP platform: copies a data object with its entries (referenced objects are shared). With
 * clearPrimaryKeyValue the copy and its entry rows lose their ids, so saving it makes new objects. The stand-in keeps
 * no non-database properties, so onlyDbProperty changes nothing. */
package kd.bos.dataentity.entity;

import host.Store;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject o) {
        DynamicObject copy = Store.copy(o);
        copy.getDataEntityState().setFromDatabase(false);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject o) {
        if (o.getDataEntityType().getProperty("id") != null) {
            o.set("id", null);
        }
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }
}
