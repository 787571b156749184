/*
 * Maps logical bill attributes to entity field keys through public, mutable String fields grouped
 * as header (HEAD_), entry (E_), payment-plan (P_) and expense-allocation (A_) keys. Keys that are
 * the same across bill types carry defaults here, while keys that differ start as null. Each
 * subclass constructor assigns its own values and sets entityKey. Callers read the fields from a
 * subclass instance, so a null field means that bill type has no mapped field for that attribute.
 */
package kd.fi.arapcommon.model;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public abstract class BillModel {
    /**
     * Left null here; each shown subclass constructor sets it, e.g. "ap_finapbill" for
     * FinApBillModel and "ap_payapply" for PayApplyBillModel.
     */
    protected String entityKey = null;
    // 以下是主表字段
    public String HEAD_PK = "id"; // id
    public String HEAD_ORG = "org"; // 所属组织
    public String HEAD_BILLNO = "billno"; // 单据编号
    /**
     * Differs by bill: FinApBillModel uses "billtypeid" and FinArBillModel uses "billtype", while
     * PayApplyBillModel keeps null.
     */
    public String HEAD_BILLTYPE = null; // 单据类型
    
    @Deprecated
    public String HEAD_BIZTYPE_TEMP = null;// 为了兼容
    
    public String HEAD_BIZTYPEF7 = null;//业务类型F7
    public String HEAD_BIZTYPE = null; //业务类型
    public String HEAD_BIZDATE = null; // 业务日期
    public String HEAD_DUEDATE = null; // 到期日
    public String HEAD_BOOKDATE = null; // 记账日期
    public String HEAD_ASSTACTTYPE = null; // 往来单位类型
    public String HEAD_ASSTACT = null; // 往来单位
    
    /**
     * Each bill sets only its own side: FinApBillModel sets HEAD_PAYORG to "payorg" and
     * FinArBillModel sets HEAD_RECORG to "recorg"; the other stays null.
     */
    public String HEAD_PAYORG = null; // 付款组织
    public String HEAD_RECORG = null; // 收款组织
    /**
     * FinApBillModel maps this to "purmode" and FinArBillModel to "paymode", so callers must read
     * it from the field rather than assume a name.
     */
    public String HEAD_PAYMODE = null; // 付款方式
    public String HEAD_PAYCOND = null; // 付款条件
    public String HEAD_SETTLEMENTTYPE = null; //结算方式
    public String HEAD_PAYPROPERTY = null; // 收款账号属性
    public String HEAD_DEPARTMENT = null; // 部门
    /**
     * Status and the currency and exchange-rate group below have fixed defaults shared by all
     * subclasses.
     */
    public String HEAD_BILLSTATUS = "billstatus"; // 单据状态
    public String HEAD_REMARK = null; // 备注
    public String HEAD_ISADJUST = null;// 是否调整单
    public String HEAD_RECESUPPLIERID = "receivingsupplierid";// 实收供应商
    public String HEAD_PAYCUSTOMERID = "paymentcustomerid";// 实付客户

    public String HEAD_SETTLESTATUS = null;  //结算状态
    public String HEAD_VERIFYSTATUS = null; //核销状态
    public String HEAD_HADWRITTENOFF = null; //已坏账核销
    public String HEAD_ISWRITTENOFF = null; //已核销
    public String HEAD_INVOICENO = null; //发票号码
    public String HEAD_INVOICECODE = null; //发票代码
    public String HEAD_CURRENCY = "currency"; // 币别
    public String HEAD_EXRATETABLE = "exratetable"; // 汇率表
    public String HEAD_EXRATEDATE = "exratedate"; // 汇率日期
    public String HEAD_QUOTATION = "quotation"; // 换算方式
    public String HEAD_EXCHANGERATE = "exchangerate"; // 汇率
    public String HEAD_BASECURRENCY = "basecurrency";// 组织本位币
    /**
     * Amount keys start as null, and each subclass names its own. For example, price-tax total
     * becomes "pricetaxtotal" on the AP bill and "recamount" on the AR bill.
     */
    public String HEAD_AMOUNT = null; // 金额
    public String HEAD_LOCALAMT = null; // 本位币
    public String HEAD_TAX = null; // 税额
    public String HEAD_TAXLOCAMT = null; // 本位币税额
    public String HEAD_PRICETAXTOTAL = null; // 价税合计
    public String HEAD_PRICETAXTOTALLOC = null; // 价税合计(本位币)
    public String HEAD_UNVERIFYAMOUNT = null; // 未核销金额
    public String HEAD_UNSETTLEAMOUNT = null; // 未结算金额
    public String HEAD_UNSETTLELOCALAMT = null; // 未结算金额(本位币)
    public String HEAD_SETTLEAMOUNT = null; // 已结算金额
    public String HEAD_SETTLELOCALAMT = null; // 已结算金额(本位币)
    public String HEAD_INVOICEDAMT = null; // 已收/付发票金额(AR)
    public String HEAD_UNINVOICEDAMT = null; // 未开/收发票金额(AR)
    
    public String HEAD_PURORG = null; // 采购组织
    public String HEAD_PURDEPT = null; // 采购部门
    public String HEAD_PURCHASER = null; // 采购员
    public String HEAD_SALESORG = null; // 销售组织
    public String HEAD_SALESGROUP = null; // 销售组
    public String HEAD_SALESMAN = null; // 销售员
    
    public String HEAD_UNITSRCTYPE = null;// 单位源类型
    
    public String HEAD_CREATOR = "creator"; // 创建人
    public String HEAD_CREATETIME = "createtime"; // 创建时间
    public String HEAD_MODIFIER = "modifier"; // 修改人
    public String HEAD_MODIFYTIME = "modifytime"; // 修改时间
    /**
     * Null by default because the last-update fields are named differently per bill, per the
     * trailing note; the shown subclasses leave it null.
     */
    public String HEAD_LASTUPDATEUSER = null; // 最后修改人(应收单/应付单不一致)
    public String HEAD_LASTUPDATETIME = null; // 最后修改时间
    public String HEAD_AUDITOR = "auditor"; // 审核人
    public String HEAD_AUDITDATE = "auditdate"; // 审核日期
    public String HEAD_ISPERIOD = null; // 是否期初
    public String HEAD_ISVOUCHER = null; // 是否生成凭证
    public String HEAD_SOURCEBILLTYPE = null; //源单据类型唯一ID
    public String HEAD_SOURCEBILLID = null; // 源单id
    public String HEAD_SOURCEBILLNO = null; // 源单编码
    public String HEAD_BILLSRCTYPE = null; // 来源类型
    public String HEAD_ISARCHIVE = null; // 是否已影像归档
    public String HEAD_IMAGENO = null; // 影像编码
    /**
     * Defaults to "settleversion" in every subclass; none of the shown constructors reassigns it.
     */
    public String HEAD_SETTLE_VERSION = "settleversion"; 
    public String HEAD_ISFX = null; // 是否外币
    public String HEAD_ISINCLUDETAX = null; // 价格是否含税
    public String HEAD_ISPRICETOTAL = null; // 单价是否累计
    public String HEAD_ISFXPRICETAXTOTAL = null;  //原币价格是否合计
    /**
     * These three tax flags are deprecated, and no shown subclass assigns them, so they stay null.
     */
    @Deprecated 
    public String HEAD_ISINTERTAX = null; //是否内含税
    @Deprecated
    public String HEAD_ISINTERTAXFX = null;  //原币外含税是否内含税
    @Deprecated 
    public String HEAD_TAXROUNDRULE = null; //本位币税尾差处理规则
    /**
     * FinApBillModel sets the allocation flags below ("isexpensealloc", "iswholealloc",
     * "allocatebyper"); the AR and pay-apply models leave them null.
     */
    public String HEAD_ISEXPENSEALLOC = null; 
    public String HEAD_ISWHOLEALLOC = null; // 是否整单分摊
    public String HEAD_ALLOCATEBYPER = null;// 是否按比例整单分摊
    public String HEAD_SPLITSCHEME = null; // 分摊方案
    public String HEAD_PAYDIMENSION = null;// 结算维度
    public String HEAD_ISBYRECORPAY_RATE = null;// 是否按收款/付款比例
    // 以上是主表字段
    
    // 以下是分录字段
    public String ENTRY = null; // 分录标识
    
    /**
     * Subclasses build this as the entry name plus ".id", e.g. "detailentry.id", and E_SEQ as the
     * name plus ".seq", so both must change along with ENTRY.
     */
    public String ENTRY_PK = null; // 分录pkid
            
    public String E_SEQ = null; // 行号
    public String E_MATERIAL = null; // 物料编码
    public String E_MATERIALNAME = null; // 物料名称
    public String E_LINETYPE = null;//单据行类型(混合/物料/配置项目)
    /**
     * Unlike most entry keys, this one and the product-line, audit and invoice/delivery partner
     * keys below carry fixed "e_"-prefixed defaults shared by all subclasses.
     */
    public String E_MATERIALVERSION = "e_materialversion";//物料版本
    public String E_SPECTYPE = null; // 规格型号
    public String E_ASSISTANTATTR = null;//辅助属性
    public String E_CONFIGUREDCODE = null;//配置行代码
    public String E_TRACKNUMBER = null;//跟踪号
    public String E_EXPENSEITEM = null; // 费用项目
    public String E_MEASUREUNIT = null; // 计价单位
    public String E_BASEUNIT = null; //基本单位
    public String E_BASEUNITQTY = null; //基本单位数量
    public String E_UNITCOEFFICIENT = null; // 单位换算率
    public String E_QUANTITY = null; //计价数量
    public String E_ISPRESENT = null; // 是否赠品
    public String E_UNITPRICE = null; // 单价
    public String E_TAXUNITPRICE = null; // 含税单价
    public String E_TAXCODE = null; // 税码
    public String E_TAXRATEID = null; // 税率id
    public String E_TAXRATE = null; // 税率
    @Deprecated
    public String E_VATTAX = null;  // 增值税
    @Deprecated
    public String E_RECTAX = null;  // 退税
    @Deprecated
    public String E_PAYTAX = null;  // 付税 
    public String E_TAX = null;  // 税额 
    public String E_TAXLOCALAMT = null;  // 本位币(折算)税额
    public String E_DISCOUNTMODE = null;  // 扣价方式
    public String E_DISCOUNTRATE = null;  // 折扣率(%)
    public String E_DISCOUNTAMOUNT = null;  // 折扣金额
    public String E_DISCOUNTLOCALAMT = null;  // 折扣金额本位币
    public String E_ACTUNITPRICE = null;  // 实际单价
    public String E_ACTTAXUNITPRICE = null;  // 实际含税单价
    public String E_AMOUNT = null; // 金额
    public String E_LOCALAMT = null; // 本位币
    public String E_PRICETAXTOTAL = null; // 价税合计
    public String E_PRICETAXTOTALLOC = null; // 价税合计(本位币)
    public String E_COREBILLTYPE = null; //上游单据类型
    public String E_COREBILLNO = null; //上游单据编号
    public String E_COREBILLID = null;//上游单据ID
    public String E_COREBILLENTRYID = null;//上游单据分录ID
    public String E_COREBILLENTRYSEQ = null; //上游单据行号
    public String E_CONBILLENTITY = null;//合同源头单据类型
    public String E_CONBILLNUMBER = null;//合同源头单据编号
    public String E_CONBILLROWNUM = null;//合同源头单据行号
    public String E_CONTRACT = null;//合同
    public String E_CONBILLID = null;//合同源头单据ID
    public String E_CONBILLENTRYID = null;//合同源头单据分录ID
    public String E_PROJECT = null;//项目
    public String E_PRODUCTLINE= "e_productline";//产品线
    public String E_REMARK = null; // 备注
    public String E_CREATOR= "e_creator";
    public String E_CREATETIME = "e_createtime";
    public String E_MODIFIER = "e_modifier";
    public String E_MODIFYTIME = "e_modifytime";
    public String E_SOURCEBILLID = null; // 源单id
    public String E_SOURCEBILLENTRYID = null; // 源单分录id
    public String E_VERIFIEDQTY = null; // 已核销数量
    public String E_UNVERIFYQTY = null; // 未核销数量
    public String E_VERIFIEDAMT = null; // 已核销金额
    public String E_UNVERIFYAMT = null; // 未核销金额
    public String E_LOCKEDAMT = null; // 锁定金额
    public String E_UNLOCKAMT = null; // 未锁定金额
    /**
     * Unlike E_LOCKEDAMT and E_SETTLEDAMT, these two are described as settlement-only running
     * totals that keep accumulating.
     */
    public String E_FIXLOCKEDAMT = null; // 锁定金额(结算用，不断累加)
    public String E_FIXSETTLEEDAMT = null; // 已结算金额(结算用，不断累加)
    public String E_SETTLEDAMT = null; // 已结算金额
    public String E_SETTLEDLOCALAMT = null; // 已结算金额(本位币)
    public String E_UNSETTLEAMT = null; // 未结算金额
    public String E_UNSETTLELOCALAMT = null; // 未结算金额(本位币)
    public String E_SPLITDIMENSION_ID = null;//结算维度id
    public String E_INVOICEDAMT = null; // 已收/付发票金额(AR)
    public String E_INVOICEDLOCAMT = null; // 已收/付发票金额-本位币
    public String E_UNINVOICEDAMT = null; // 未开/收发票金额(AR)
    public String E_UNINVOICEDLOCAMT = null; // 未开/收发票金额-本位币
    public String E_INVOICECODE = null;//发票代码
    public String E_INVOICENO = null;//发票号码
    public String E_UNINVOICEDQTY = null;//未开/收发票数量
    public String E_INVOICEDQTY = null;//已开/收发票数量
    public String E_DEDUCTIBLERATE = null; // 可抵扣率%
    public String E_CURDEDUCTIBLEAMT = null; // 应抵扣金额
    public String E_INTERCOSTAMT = null; // 成本金额
    public String E_FARMPRODUCTS = null; // 农产品收购凭证
    /**
     * Customer and supplier partner keys both default to non-null names, so each subclass instance
     * reports both sets regardless of AR or AP.
     */
    public String E_INVCUSTOMERID = "e_invoicecustomerid";// 开票客户
    public String E_DELIVERCUSTOMERID = "e_delivercustomerid";// 收货客户
    public String E_INVSUPPLIERID = "e_invoicesupplierid";// 开票供应商
    public String E_DELIVERSUPPLIERID = "e_deliversupplierid";// 收货供应商
    // 以上是分录字段

    // 以下是收付款计划字段
    public String P_ENTRY = null; // 收付款计划分录标识
    public String P_ENTRY_PK = null; // 收付款计划分录pkid
    public String P_SEQ = null; // 收付款计划分录行号
    public String P_PLANDUEDATE = null; // 计划日期
    public String P_PLANSETTLETYPE = null; // 收付款方式
    public String P_PLANPRICETAX = null;//计划金额
    public String P_PLANPRICETAXLOC = null;//计划本位币
    public String P_UNPLANSETTLEAMT = null;//未结算计划金额
    public String P_UNPLANSETTLELOCAMT = null;// 未结算计划本位币金额
    public String P_PLANSETTLEDAMT = null;//已结算计划金额
    public String P_PLANSETTLEDLOCAMT = null;//已结算计划本位币金额
    public String P_UNPLANLOCKAMT = null; // 未锁定金额
    public String P_PLANLOCKEDAMT = null; //锁定金额
    public String P_SPLITDIMENSION_ID = null;//结算维度id
    /**
     * Set per bill: "p_payrate" on the AP bill and "p_recrate" on the AR bill, paired with
     * HEAD_ISBYRECORPAY_RATE.
     */
    public String P_RECORPAY_RATE = null;//收付款比例
    public String P_PLANREMARK = null; // 计划备注
    public String P_COREBILLTYPE = null; //上游单据类型
    public String P_COREBILLNO = null; //上游单据编号
    public String P_COREBILLID = null; //上游单据ID
    /**
     * Named with a PLAN_ prefix, unlike the P_ fields around it, and no shown constructor assigns
     * it.
     */
    public String PLAN_PLANCONTRACT = null; //合同收付款计划
    
    public String P_CREATOR = null;	// 创建人
    public String P_CREATETIME = null;	// 创建时间
    public String P_MODIFIER = null;	// 修改人
    public String P_MODIFYTIME = null;	// 修改时间
    // 以上是收付款计划字段

    // 以下是费用分摊字段
    public String A_ENTRY = null; // 费用分摊分录标识
    public String A_ENTRY_PK = null; // 费用分摊分录pkid
    public String A_SEQ = null; // 费用分摊分录行号
    public String A_EXPENSEITEM = null; // 费用项目
    public String A_COSTCENTER = null; // 成本中心
    public String A_ALLOCATIONPER = null; // 分摊比例
    public String A_ALLOCATIONAMT = null; // 分摊金额
    public String A_LOCALAMT = null; //分摊本位币
    public String A_SRCENTRYID = null; //源分录id
    public String A_SRCBILLID = null; //源单id
    
    public String A_CREATOR = null;	// 创建人
    public String A_CREATETIME = null;	// 创建时间
    public String A_MODIFIER = null;	// 修改人
    public String A_MODIFYTIME = null;	// 修改时间
    // 以上是费用分摊字段
}
