/*
 * Maps the payable finance bill "ap_finapbill" by adding AP-only field keys and, in the
 * constructor, assigning the keys that BillModel leaves null. Header keys here mostly lack a
 * prefix, and entry keys are mixed: many plain names such as "material" and "price", with some
 * "e_" ones. Inherited keys the constructor does not touch keep their BillModel value, so
 * HEAD_RECORG stays null here.
 */
package kd.fi.arapcommon.model;

public class FinApBillModel extends FinBillModel {
    /**
     * These AP-only keys exist only on this class, so code must hold a FinApBillModel, not a
     * BillModel, to read them.
     */
    public String HEAD_ASSTACTNAME = "asstactname"; // 往来单位名称
    public String HEAD_PAYEEBANKNUM = "payeebanknum"; 
    public String HEAD_BEBANK = "bebank"; // 收款银行
    public String HEAD_PREMIUMRATE = "premiumrate"; // 溢缴比例
    public String HEAD_PREMDUEDATE = "premduedate"; // 溢缴到期日
    public String HEAD_ISREFINV = "isrefinv"; // 是否串票
    @Deprecated
    public String HEAD_PAYTAX = "paytax"; // 付税
    public String HEAD_PREMIUMAMT = "premiumamt"; // 溢缴金额
    public String HEAD_PAYMENTCURRENCY = "paymentcurrency"; // 付款币别
    public String HEAD_ISPREMIUM = "ispremium"; // 是否溢缴
    public String HEAD_FREEZESTATE = "freezestate";//冻结状态
    public String HEAD_TERMSDATE = "termsdate"; // 号票期限
    public String HEAD_ISINVOICEMATCH = "isinvoicematch"; // 票折核销
    public String HEAD_ISTAXDEDUCTION = "istaxdeduction"; //是否进项抵扣  
    public String HEAD_ISINTAX = "isintax";//是否含税价格录入
    
    /**
     * The entry keys mix prefixes: "isallocate" and "budgetbalance" have none, while the rate keys
     * use "e_".
     */
    public String E_ISALLOCATE = "isallocate"; // 是否分摊
    public String E_PREMIUMRATE = "e_premiumrate"; //溢缴比例
    public String E_PREPAYRATE = "e_prepayrate";//预付比例 
    public String E_BUDGETBALANCE = "budgetbalance";//预算执行数
    
    /**
     * Despite its P_ prefix this plan key is "e_freezestate", and the plan material, expense,
     * project and contract keys use a "plan" prefix.
     */
    public String P_FREEZESTATE = "e_freezestate";//冻结状态
    public String P_PLANMATERIAL = "planmaterial"; //物料
    public String P_PLANEXPENSEITEM = "planexpenseitem"; //费用项目
    public String P_PLANPROJECT = "planproject"; //项目
    public String P_PLANCONTRACT = "plancontract";//合同

    /**
     * Only plain assignments run here, so their order does not matter.
     */
    public FinApBillModel() {
        entityKey = "ap_finapbill";

        HEAD_PAYORG = "payorg"; // 付款组织
        HEAD_PAYMODE = "purmode"; // 采购方式
        HEAD_BILLTYPE = "billtypeid"; // 单据类型

        HEAD_ISADJUST = "isadjust"; // 是否调整单
        HEAD_LOCALAMT = "amountbase"; // 本位币
        HEAD_PRICETAXTOTALLOC = "pricetaxtotalbase"; // 价税合计(本位币)
        HEAD_UNSETTLELOCALAMT = "unsettleamountbase"; // 未结算金额(本位币)
        HEAD_SETTLELOCALAMT = "settleamountbase"; // 已结算金额(本位币)

        HEAD_PRICETAXTOTAL = "pricetaxtotal"; // 价税合计
        // The overseas-transfer flag is "istanspay" here but "istransfer" on the AR bill.
        HEAD_ISTRANSFER = "istanspay";// 是否海外汇兑
        HEAD_ISBYRECORPAY_RATE = "isbypayrate";//是否按收/付比例

        HEAD_PAYDIMENSION = "paydimension";//付款维度
        HEAD_PURORG = "purorg"; // 采购组织
        HEAD_PURDEPT = "purdept"; // 采购部门
        HEAD_PURCHASER = "purchaser"; // 采购员
        HEAD_ISEXPENSEALLOC = "isexpensealloc"; // 费用分摊
        HEAD_ISWHOLEALLOC = "iswholealloc"; // 是否整单分摊
        HEAD_ALLOCATEBYPER = "allocatebyper"; // 是否按比例整单分摊
        
        // ENTRY_PK and E_SEQ repeat the "detailentry" name, so renaming the entry means changing
        // all three.
        ENTRY = "detailentry"; // 分录标识
        ENTRY_PK = "detailentry.id"; // 分录pkid

        E_SEQ = "detailentry.seq"; // 分录行号
        // AP entry keys are mostly unprefixed ("material", "quantity", "price"), whereas the AR
        // bill uses "e_material" and so on, so shared code must go through these fields.
        E_MATERIAL = "material"; // 物料
        E_SPECTYPE = "spectype"; // 规格型号
        E_EXPENSEITEM = "expenseitem"; // 费用项目
        E_MEASUREUNIT = "measureunit"; // 计价单位
        E_UNITCOEFFICIENT = "e_unitconvertrate"; // 单位换算率
        E_QUANTITY = "quantity"; //计价数量
        E_UNITPRICE = "price"; // 单价
        E_TAXUNITPRICE = "pricetax"; // 含税单价
        E_ISPRESENT = "ispresent"; // 是否赠品
        E_TAXRATE = "taxrate"; // 税率
        E_DISCOUNTMODE = "discountmode"; //扣价方式
        E_DISCOUNTRATE = "discountrate"; //折扣率
        E_DISCOUNTAMOUNT = "discountamount";//扣价金额
        E_DISCOUNTLOCALAMT = "discountlocalamt";//折扣金额本位币
        E_ACTUNITPRICE = "actprice";//实际单价
        E_ACTTAXUNITPRICE = "actpricetax";//实际含税单价
        // The local-currency and price-tax entry keys add "e_" here to keep them apart from
        // same-named header keys ("amountbase" vs "e_amountbase").
        E_LOCALAMT = "e_amountbase"; // 本位币
        E_PRICETAXTOTAL = "e_pricetaxtotal"; // 价税合计
        E_PRICETAXTOTALLOC = "e_pricetaxtotalbase"; // 价税合计(本位币)
        E_VERIFIEDQTY = "verifyquantity"; // 已核销数量
        E_UNVERIFYQTY = "unverifyquantity"; // 未核销数量
        E_VERIFIEDAMT = "verifyamount"; // 已核销金额
        // Unlike the other verify keys this one carries the "e_" prefix ("e_unverifyamount"),
        // matching the pattern used for header-clashing names.
        E_UNVERIFYAMT = "e_unverifyamount"; // 未核销金额
        E_LOCKEDAMT = "lockedamt"; // 锁定金额
        E_UNLOCKAMT = "unlockamt"; // 未锁定金额
        E_SETTLEDAMT = "settledamt"; // 已结算金额
        E_UNSETTLEAMT = "unsettleamt"; // 未结算金额
        E_SETTLEDLOCALAMT = "settledamtbase"; // 已结算金额(本位币)
        E_UNSETTLELOCALAMT = "unsettleamtbase"; // 未结算金额(本位币)
        E_COREBILLTYPE = "corebilltype"; // 上游单据类型
        E_COREBILLNO = "corebillno"; // 上游单据编号
        E_COREBILLENTRYSEQ = "corebillentryseq"; //上游单据行号
        // Source keys are "e_sourcebillid" / "e_sourcebillentryid" here, while the AR bill uses
        // "e_srcid" / "e_srcentryid".
        E_SOURCEBILLID = "e_sourcebillid";
        E_SOURCEBILLENTRYID = "e_sourcebillentryid";
        
        // Pairs with HEAD_ISBYRECORPAY_RATE "isbypayrate": the flag chooses plan amounts by ratio
        // and this is the ratio field.
        P_RECORPAY_RATE = "p_payrate";//收付款比例
        E_DEDUCTIBLERATE = "deductiblerate";// 可抵扣率%
        E_CURDEDUCTIBLEAMT = "curdeductibleamt";// 应抵扣金额
        E_INTERCOSTAMT = "intercostamt"; // 成本金额 
        E_FARMPRODUCTS = "e_farmproducts";// 农产品收购凭证 
        // Only three allocation keys are assigned, and the allocation entry name stays null, so
        // allocation rows cannot be located through this model.
        A_ALLOCATIONPER = "a_allocationper"; // 分摊比例
        A_ALLOCATIONAMT = "a_allocationamt"; // 分摊金额
        A_LOCALAMT = "a_localamt"; //分摊本位币
    }
}
