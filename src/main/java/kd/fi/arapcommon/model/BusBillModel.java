/*
 * Maps the business bills, the payable "ap_busbill" and the receivable "ar_busbill", which name
 * their entry and source keys the same way; only those keys are set, every other key keeps
 * BillModel's default.
 */
package kd.fi.arapcommon.model;

public class BusBillModel extends BillModel {
    public BusBillModel(String entityKey) {
        this.entityKey = entityKey;

        ENTRY = "entry"; // 分录标识

        HEAD_SOURCEBILLTYPE = "sourcebilltype"; // 源单据类型
        E_SOURCEBILLID = "e_srcbillid"; // 源单id
        E_SOURCEBILLENTRYID = "e_srcentryid"; // 源单分录id
    }
}
