/*
 * Maps the receivable finance bill "ar_finarbill" by adding AR-only keys for bad debt, premium and
 * issued-invoice amounts and, in the constructor, assigning the inherited keys left null. Entry
 * keys here consistently carry an "e_" prefix and the entry collection is "entry". Inherited keys
 * it leaves alone keep BillModel's values; for example, HEAD_PAYORG and the allocation keys stay
 * null.
 */
package kd.fi.arapcommon.model;

public class FinArBillModel extends FinBillModel{
    /**
     * These AR-only keys live only on this class, so a BillModel or FinBillModel reference cannot
     * reach them.
     */
    public String HEAD_ISBADDEBT = "isbaddebt";//是否坏账
    public String HEAD_BADDEBTAMT = "baddebtamt";//坏账金额
    public String HEAD_BADDEBTCAUSE = "baddebtcause";//坏账原因
    public String HEAD_ACCTAGECALCDATE = "acctagecalcdate";//账龄日期
    public String HEAD_INVOICEDATE = "invoicedate";//开票日期
    public String HEAD_INVOICEDLOCALAMT = "invoicedlocalamt";//已开/收发票金额(本位币)
    public String HEAD_UNINVOICEDLOCALAMT = "uninvoicedlocalamt";//未开/收发票金额(本位币)
    public String HEAD_ISSUEINVRECAMT = "issueinvrecamt";//已收发票金额（原币）
    public String HEAD_ISSUEINVRECLOCALAMT = "issueinvreclocalamt";//已收发票金额（本位币）
    /**
     * These premium keys use the same names as the AP bill's
     * HEAD_ISPREMIUM/HEAD_PREMIUMAMT/HEAD_PREMIUMRATE but are declared separately in each
     * subclass.
     */
    public String HEAD_ISPREMIUM = "ispremium";//是否溢收
    public String HEAD_PREMIUMAMT = "premiumamt";//原始溢缴金额
    public String HEAD_PREMIUMRATE = "premiumrate";//溢缴比例

    /**
     * Confirmation and issued-invoice entry keys have no BillModel counterpart; the local-currency
     * pairs mirror the original-currency ones.
     */
    public String E_CONFIRMEDAMT = "e_confirmedamt";// 已收款确认金额
    public String E_UNCONFIRMAMT = "e_unconfirmamt";// 未收款确认金额
    public String E_ISSUEINVQTY = "e_issueinvqty";//已开票数量
    public String E_ISSUEINVAMT = "e_issueinvamt";//已开票金额
    public String E_ISSUEINVTAX = "e_issueinvtax";//已开票金额(税率)
    public String E_ISSUEINVRECAMT = "e_issueinvrecamt";//已确认开票金额(原币)
    public String E_CONFIRMEDQTY = "e_confirmedqty";//已收款确认数量
    public String E_UNCONFIRMQTY = "e_unconfirmqty";//未收款确认数量
    public String E_ISSUEINVLOCALAMT = "e_issueinvlocalamt";//已开票金额(本位币)
    public String E_ISSUEINVLOCALTAX = "e_issueinvlocaltax";//已开票金额(税率)(本位币)
    public String E_ISSUEINVRECLOCALAMT = "e_issueinvreclocalamt";//上游已开票金额(本位币)

    /**
     * Only assignments run, so order is irrelevant.
     */
    public FinArBillModel() {
        entityKey = "ar_finarbill";

        // Receiving side: HEAD_RECORG is set and HEAD_PAYORG stays null, the opposite of the AP
        // bill.
        HEAD_RECORG = "recorg";//收款组织
        HEAD_PAYMODE = "paymode";//收款方式
        HEAD_BILLTYPE = "billtype";//单据类型
        HEAD_ISTRANSFER = "istransfer";//是否海外汇兑
        HEAD_ISBYRECORPAY_RATE = "isbyrecrate";//是否按收/付比例
        HEAD_INVOICENO = "invoiceno";//发票号码
        HEAD_INVOICECODE = "invoicecode";//发票代码
        HEAD_LOCALAMT = "localamt";//本位币合计
        // The price-tax totals map to "recamount"/"reclocalamt" rather than "pricetaxtotal", and
        // the entry versions follow as "e_recamount"/"e_reclocalamt".
        HEAD_PRICETAXTOTAL = "recamount";//价税合计（原币）
        HEAD_PRICETAXTOTALLOC = "reclocalamt";//价税合计（本位币）
        HEAD_SETTLELOCALAMT = "settlelocalamt";//已结算金额本位币
        HEAD_UNSETTLELOCALAMT = "unsettlelocalamt";//未结算金额本位币
        HEAD_INVOICEDAMT = "invoicedamt";//已开发票金额
        HEAD_SALESORG = "salesorg"; // 销售组织
        HEAD_SALESGROUP = "salesgroup"; // 销售部门
        HEAD_SALESMAN = "salesman"; // 业务员

        // ENTRY_PK and E_SEQ repeat the "entry" name, so all three must change together.
        ENTRY = "entry"; // 分录标识
        ENTRY_PK = "entry.id"; // 分录pkid
        E_SEQ = "entry.seq"; // 分录行号
        E_MATERIAL = "e_material"; // 物料
        E_SPECTYPE = "e_spectype"; // 规格型号
        E_EXPENSEITEM = "e_expenseitem"; // 费用项目
        E_MEASUREUNIT = "e_measureunit"; // 计价单位
        E_UNITCOEFFICIENT = "e_unitcoefficient"; // 单位换算率
        E_QUANTITY= "e_quantity"; //计价数量
        E_UNITPRICE = "e_unitprice"; // 单价
        E_TAXUNITPRICE = "e_taxunitprice"; // 含税单价
        E_ISPRESENT = "e_ispresent"; // 是否赠品
        E_TAXRATE = "e_taxrate"; // 税率
        E_DISCOUNTMODE = "e_discountmode"; //扣价方式
        E_DISCOUNTRATE= "e_discountrate"; //折扣率
        E_DISCOUNTAMOUNT = "e_discountamount";//扣价金额
        E_DISCOUNTLOCALAMT = "e_discountlocalamt";//折扣金额本位币
        E_ACTUNITPRICE = "e_actunitprice";//实际单价
        E_ACTTAXUNITPRICE = "e_acttaxunitprice";//实际含税单价
        E_LOCALAMT = "e_localamt"; // 本位币
        E_PRICETAXTOTAL = "e_recamount"; // 价税合计（原币）
        E_PRICETAXTOTALLOC = "e_reclocalamt"; // 价税合计(本位币)
        E_VERIFIEDQTY = "e_verifiedqty"; // 已核销数量
        E_UNVERIFYQTY = "e_unverifyqty"; // 未核销数量
        E_VERIFIEDAMT = "e_verifiedamt"; // 已核销金额
        E_UNVERIFYAMT = "e_unverifyamt"; // 未核销金额
        E_LOCKEDAMT = "e_lockedamt"; // 锁定金额
        E_UNLOCKAMT = "e_unlockamt"; // 未锁定金额
        E_SETTLEDAMT = "e_settledamt"; // 已结算金额
        E_UNSETTLEAMT = "e_unsettleamt"; // 未结算金额
        E_SETTLEDLOCALAMT = "e_settledlocalamt"; // 已结算金额(本位币)
        E_UNSETTLELOCALAMT = "e_unsettlelocalamt"; // 未结算金额(本位币)

        // Invoice quantity, number and local-amount entry keys are set only on this bill; the AP
        // model leaves them null.
        E_INVOICEDQTY = "e_invoicedqty";//已开/收发票数量
        E_UNINVOICEDQTY = "e_uninvoicedqty";//未开/收发票数量
        E_INVOICENO = "e_invoiceno";//发票号码
        E_INVOICECODE = "e_invoicecode";//发票代码
        E_INVOICEDLOCAMT = "e_invoicedlocalamt";//已开/收发票金额(本位币)
        E_UNINVOICEDLOCAMT = "e_uninvoicedlocalamt";//未开/收发票金额(本位币)
        // Source keys use short names ("e_srcid") that differ from the AP bill's "e_sourcebillid",
        // so callers must read these fields.
        E_SOURCEBILLID = "e_srcid"; // 源单id
        E_SOURCEBILLENTRYID = "e_srcentryid"; // 源单分录id
        E_COREBILLTYPE = "e_corebilltype"; // 上游单据类型
        E_COREBILLNO = "e_corebillno"; // 上游单据编号
        E_COREBILLENTRYSEQ = "e_corebillentryseq"; //上游单据行号
        // The settlement dimension maps to "recdimension" here versus "paydimension" on the AP
        // bill.
        HEAD_PAYDIMENSION = "recdimension";//收款维度
        P_RECORPAY_RATE = "p_recrate";
    }
}
