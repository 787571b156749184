/*
 * Small readers over data objects: the primary keys of a list of objects, and the text of a
 * field in the current language (a multi-language field gives its local value, any other field
 * its text).
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class DynamicObjectHelper {

    /**
     * The primary keys in list order; a null or empty list gives an empty list.
     */
    public static List<Object> getIdList(List<DynamicObject> objects) {
        List<Object> ids = new ArrayList<>(objects == null ? 0 : objects.size());
        if (objects != null) {
            for (DynamicObject object : objects) {
                ids.add(object.getPkValue());
            }
        }
        return ids;
    }

    public static String getLocalStringValue(DynamicObject object, String property) {
        if (object == null) {
            return null;
        }
        Object value = object.get(property);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }
}
