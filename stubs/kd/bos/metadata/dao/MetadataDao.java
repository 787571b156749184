/* Stand-in for the ERP platform: design metadata by number. Form metadata are the store's bos_formmeta objects (id,
 * number); an unknown number gives null. */
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject meta = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter[] {new QFilter("number", "=", number)});
        return meta == null ? null : meta.getString("id");
    }
}
