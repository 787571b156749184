/* Stand-in for the ERP platform: the status a bill form is opened in. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
