/* Stand-in for the ERP platform: lock-service utilities; the only live instance is this process. */
package kd.bos.dlock;

import kd.bos.instance.Instance;

public class DLockUtil {
    public static boolean isInstanceAlive(String instanceId) {
        return Instance.getInstanceId().equals(instanceId);
    }
}
