/* Stand-in for the ERP platform: writes objects to the run's store, with no operation plug-ins. */
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Store.save(objs);
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject[] objs) {
        Store.save(objs);
    }

    public static void update(DynamicObject obj) {
        Store.save(obj);
    }

    /**
     * This stub ignores the type argument and saves each object as its own type; the platform
     * saves the objects by the given type.
     */
    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, Object[] objs) {
        DynamicObject[] bills = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            bills[i] = (DynamicObject) objs[i];
        }
        return save(bills);
    }
}
