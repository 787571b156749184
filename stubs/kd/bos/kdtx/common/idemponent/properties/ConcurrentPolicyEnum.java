/* Stand-in for the ERP platform: what a repeated idempotent call does while the first still runs. */
package kd.bos.kdtx.common.idemponent.properties;

public enum ConcurrentPolicyEnum {
    QUICK_RETURN
}
