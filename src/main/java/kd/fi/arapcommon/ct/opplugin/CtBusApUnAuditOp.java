/*
 * Supplies ap_busbill as the entity number for the CtBusArApUnAuditOp handling.
 */
package kd.fi.arapcommon.ct.opplugin;

public class CtBusApUnAuditOp extends CtBusArApUnAuditOp {

    @Override
    protected String getEntityNumber() {
        return "ap_busbill";
    }
}
