/* Stand-in for the ERP platform: how a new EC global session relates to the current one: join it (reentrant) or start
 * its own (combination). */
package kd.bos.kdtx.sdk.constant;

public enum GlobalSessionType {
    REENTRANT, COMBINATION
}
