/*
 * Common field keys of the two finance bills, the payable "ap_finapbill" and the receivable
 * "ar_finarbill". The constructor assigns the inherited keys that BillModel leaves null but that
 * both bills name the same way (counterparty, dates, payment terms, split scheme, plan entry,
 * net amount, core-bill ids, line type, base quantity), and it declares the overseas-transfer flag
 * that only finance bills carry. Keys that differ between the two bills stay for the subclass
 * constructors, which run after this one and may override any of these.
 */
package kd.fi.arapcommon.model;

public abstract class FinBillModel extends BillModel {
    /**
     * Named per bill: "istanspay" on the AP bill and "istransfer" on the AR bill.
     */
    public String HEAD_ISTRANSFER = null; // 是否海外汇兑

    protected FinBillModel() {
        HEAD_BIZDATE = "bizdate"; // 业务日期
        HEAD_DUEDATE = "duedate"; // 到期日
        HEAD_BOOKDATE = "bookdate"; // 记账日期
        HEAD_ASSTACTTYPE = "asstacttype"; // 往来单位类型
        HEAD_ASSTACT = "asstact"; // 往来单位
        HEAD_PAYCOND = "paycond"; // 付款条件
        HEAD_PAYPROPERTY = "payproperty"; // 款项性质
        HEAD_SOURCEBILLTYPE = "sourcebilltype"; // 源单据类型
        HEAD_ISINCLUDETAX = "isincludetax"; // 价格是否含税
        HEAD_SPLITSCHEME = "splitscheme"; // 分摊方案
        HEAD_AMOUNT = "amount"; // 金额

        E_LINETYPE = "linetype"; // 单据行类型
        E_TAXRATEID = "taxrateid"; // 税率id
        E_AMOUNT = "e_amount"; // 金额
        E_BASEUNITQTY = "e_baseunitqty"; // 基本单位数量
        E_COREBILLID = "corebillid"; // 上游单据ID
        E_COREBILLENTRYID = "corebillentryid"; // 上游单据分录ID
        E_CONBILLNUMBER = "e_conbillnumber"; // 合同源头单据编号

        P_ENTRY = "planentity"; // 收付款计划分录标识
    }
}
