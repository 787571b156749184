/* Stand-in for the ERP platform: an object whose data mutex is asked about (object id, entity, mutex group). */
package kd.bos.mutex.impl;

public class MutexBaseInfo {
    private final String dataObjId;
    private final String entityNumber;
    private final String groupId;

    public MutexBaseInfo(String dataObjId, String entityNumber, String groupId) {
        this.dataObjId = dataObjId;
        this.entityNumber = entityNumber;
        this.groupId = groupId;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getGroupId() {
        return groupId;
    }
}
