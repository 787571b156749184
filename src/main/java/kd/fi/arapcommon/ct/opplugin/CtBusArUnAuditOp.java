/*
 * Binds the shared unaudit sync to the ar_busbill entity number.
 */
package kd.fi.arapcommon.ct.opplugin;

public class CtBusArUnAuditOp extends CtBusArApUnAuditOp {

    @Override
    protected String getEntityNumber() {
        return "ar_busbill";
    }
}
