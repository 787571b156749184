/*
 * Reuses CtApInvoiceOp unchanged, so tenants are split by "org".
 */
package kd.fi.arapcommon.ct.opplugin;

public class CtApInvoiceAuditOp extends CtApInvoiceOp {

}
