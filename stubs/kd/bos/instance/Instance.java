/* Stand-in for the ERP platform: the running server instance, one per process. */
package kd.bos.instance;

import java.util.UUID;

public class Instance {
    private static final String ID = "instance-" + UUID.randomUUID();

    public static String getInstanceId() {
        return ID;
    }
}
