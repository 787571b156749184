/* Stand-in for the ERP platform: the cross-tenant link tracker's tables: an entity's head table. */
package kd.bos.service.ctbotp.helper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;

public class CtBFTrackerDbService {
    public TableDefine loadTableDefine(String entityKey) {
        return EntityMetadataCache.loadTableDefine(entityKey, entityKey);
    }
}
