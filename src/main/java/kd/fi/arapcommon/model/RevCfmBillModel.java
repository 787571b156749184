/*
 * Maps the receipt-confirmation bill "ar_revcfmbill", setting only its entry name and source keys;
 * every other key keeps BillModel's default.
 */
package kd.fi.arapcommon.model;

public class RevCfmBillModel extends BillModel {
    public RevCfmBillModel() {
        entityKey = "ar_revcfmbill";

        ENTRY = "entry"; // 分录标识

        HEAD_SOURCEBILLTYPE = "sourcebilltype"; // 源单据类型
        E_SOURCEBILLID = "e_sourcebillid"; // 源单id
        E_SOURCEBILLENTRYID = "e_sourcebillentryid"; // 源单分录id
    }
}
