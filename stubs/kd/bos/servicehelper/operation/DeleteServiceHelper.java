/* Stand-in for the ERP platform: removes objects from the run's store, with no operation plug-ins. */
package kd.bos.servicehelper.operation;

import host.Query;
import host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (Object pk : Query.ids(entity, filters)) {
            n += Store.delete(entity, pk) ? 1 : 0;
        }
        return n;
    }

    public static int delete(kd.bos.entity.MainEntityType type, Object[] pks) {
        return delete(type.getName(), pks);
    }

    public static int delete(String entity, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += Store.delete(entity, pk) ? 1 : 0;
        }
        return n;
    }
}
