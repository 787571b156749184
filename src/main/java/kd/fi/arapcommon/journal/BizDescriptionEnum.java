/*
 * Business descriptions stamped on journals by the name of the constant: a write-off by a
 * financial bill, by a payment or receipt, or by a payment or receipt of the paid-off
 * (received-off) business type.
 */
package kd.fi.arapcommon.journal;

public enum BizDescriptionEnum {
    fin_woff, pay_woff, paid_woff, rec_woff, received_woff
}
