/* Stand-in for the ERP platform: a data mutex held on an object, with the operation that holds it. */
package kd.bos.mutex.impl;

public class MutexLockDataInfo extends MutexBaseInfo {
    private final String operationKey;

    public MutexLockDataInfo(String dataObjId, String entityNumber, String groupId, String operationKey) {
        super(dataObjId, entityNumber, groupId);
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
