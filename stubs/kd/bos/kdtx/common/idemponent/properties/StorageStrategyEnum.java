/* Stand-in for the ERP platform: where idempotency records are kept. */
package kd.bos.kdtx.common.idemponent.properties;

public enum StorageStrategyEnum {
    DB
}
