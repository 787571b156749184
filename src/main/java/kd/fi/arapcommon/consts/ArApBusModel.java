/*
 * Holds the field keys that AR/AP bill code uses to read and write header and entry values:
 * amounts, tax, discount, price, plan and currency fields. Header keys are bare names such as
 * amount or tax, while most entry keys carry an e_ prefix. Several groups also pair a
 * transaction-currency key with a local-currency key.
 */
package kd.fi.arapcommon.consts;

public class ArApBusModel {
    /**
     * Header unwritten-off amount keys. Each amount comes in a transaction-currency form and a loc
     * or local form.
     */
    public static final String HEAD_UNWOFFAMT = "unwoffamt";
    public static final String HEAD_UNWOFFLOCAMT = "unwofflocamt";
    public static final String ENTRY_DISCOUNTMODE = "e_discountmode";

    /**
     * These keys split the unwritten-off total into its no-tax and tax parts, again in both
     * currencies.
     */
    public static final String HEAD_UNWOFFNOTAXAMT = "unwoffnotaxamt";
    public static final String HEAD_UNWOFFNOTAXLOCAMT = "unwoffnotaxlocamt";
    public static final String HEAD_UNWOFFTAX = "unwofftax";
    public static final String HEAD_UNWOFFTAXLOCAL = "unwofftaxlocal";


    /**
     * Header invoiced and uninvoiced amount keys, each with a local-currency twin.
     */
    public static final String HEAD_INVOICEDAMT = "invoicedamt";
    public static final String HEAD_INVOICEDLOCAMT = "invoicedlocamt";
    public static final String HEAD_UNINVOICEDAMT = "uninvoicedamt";
    public static final String HEAD_UNINVOICEDLOCAMT = "uninvoicedlocamt";
    // 隐藏字段源单id
    public static final String HEAD_SOURCEBILLID = "sourcebillid";
    // 隐藏字段源财务单id
    public static final String HEAD_SRCFINBILLID = "srcfinbillid";
    /** 隐藏字段收付属性 */
    public static final String HEAD_PAYPROPERTY = "payproperty";
    /** 核销业务*/
    public static final String HEAD_WRITE_OFF_BUSINESS = "writeoffbusiness";
    /** 是否调整单*/
    public static final String HEAD_IS_ADJUST = "isadjust";

    /**
     * Entry counterparts of the header keys above use the same stem with an e_ prefix, for example
     * unwoffamt becomes e_unwoffamt.
     */
    public static final String ENTRY_UNWOFFQTY = "e_unwoffqty";
    public static final String ENTRY_UNWOFFAMT = "e_unwoffamt";
    public static final String ENTRY_UNWOFFLOCAMT = "e_unwofflocamt";
    public static final String ENTRY_UNWOFFNOTAXAMT = "e_unwoffnotaxamt";
    public static final String ENTRY_UNWOFFNOTAXLOCAMT = "e_unwoffnotaxlocamt";
    public static final String ENTRY_UNWOFFTAX = "e_unwofftax";
    public static final String ENTRY_UNWOFFTAXLOCAL = "e_unwofftaxlocal";
    /**
     * Key of the entry collection itself rather than of a field inside it.
     */
    public static final String ENTRY = "entry";
    public static final String ENTRY_INVOICEDQTY = "e_invoicedqty";
    public static final String ENTRY_INVOICEDAMT = "e_invoicedamt";
    public static final String ENTRY_INVOICEDLOCAMT = "e_invoicedlocamt";
    public static final String ENTRY_UNINVOICEDAMT = "e_uninvoicedamt";
    public static final String ENTRY_UNINVOICEDLOCAMT = "e_uninvoicedlocamt";
    public static final String ENTRY_UNINVOICEDQTY = "e_uninvoicedqty";
    public static final String ENTRY_QUANTITY = "e_quantity";
    public static final String ENTRY_SRCENTRYID = "e_srcentryid";
    /**
     * Unlike its neighbours, this entry key has no e_ prefix, so it cannot be built by prefixing
     * the header stem.
     */
    public static final String ENTRY_ISSELFWOFF = "isselfwoff";
    public static final String ENTRY_ISWRITEOFF = "e_iswriteoff";
    public static final String ENTRY_IS_PRESENT = "e_ispresent";
    /** 税码 */
    public static final String ENTRY_TAX_CODE = "e_taxcode";
    /**
     * No prefix here either, while the tax rate value key next to it is e_taxrate.
     */
    public static final String ENTRY_TAX_RATE_ID = "taxrateid";
    public static final String ENTRY_TAX_RATE = "e_taxrate";
    /**
     * The s_ keys form a separate group of tax fields: code, category, rate id, rate, offset flag
     * and priority.
     */
    public static final String ENTRY_S_TAX_CODE = "s_taxcode";
    public static final String ENTRY_S_TAX_CATEGORY = "s_taxcategory";
    public static final String ENTRY_S_TAX_RATE_ID = "s_taxrateid";
    public static final String ENTRY_S_TAX_RATE = "s_taxrate";
    public static final String ENTRY_S_IS_OFFSET = "s_isoffset";
    public static final String ENTRY_S_PRIORITY = "s_priority";



    public static final String HEAD_IS_INCLUDE_TAX = "isincludetax";
    public static final String HEAD_EXCHANGE_RATE = "exchangerate";
    /**
     * The value is the e_-prefixed key e_discountamount even though the constant is named HEAD_.
     */
    public static final String HEAD_DISCOUNT_AMT = "e_discountamount";
    /**
     * ENTRY_DISCOUNTLOCALAMT holds the same string, so moving references to it changes no field
     * lookup.
     */
    @Deprecated
    public static final String HEAD_DISCOUNT_LOCAL_AMT = "e_discountlocalamt";
    public static final String ENTRY_DISCOUNTLOCALAMT = "e_discountlocalamt";
    /**
     * Holds the same value as ENTRY_DISCOUNTRATE below, which is the non-deprecated name for it.
     */
    @Deprecated
    public static final String HEAD_DISCOUNT_RATE = "e_discountrate";
    public static final String ENTRY_DISCOUNTRATE = "e_discountrate";
    /** 含税单价 */
    public static final String ENTRY_TAX_UNIT_PRICE = "e_taxunitprice";
    /** 单价 */
    public static final String ENTRY_UNIT_PRICE = "e_unitprice";
    /** 实际单价 */
    public static final String ENTRY_ACTUAL_UNIT_PRICE = "e_actunitprice";
    /** 实际含税单价 */
    public static final String ENTRY_ACTUAL_TAX_UNIT_PRICE = "e_acttaxunitprice";


        /**
         * Entry amount, tax and base-unit quantity keys. The local-currency amount key uses
         * localamt, while the local tax key uses taxlocalamt.
         */
        public static final String ENTRY_AMOUNT = "e_amount";
        /** 本位币金额 */
        public static final String ENTRY_LOCAL_AMT = "e_localamt";
        public static final String ENTRY_TAX = "e_tax";
        public static final String ENTRY_TAX_LOCAL_AMT = "e_taxlocalamt";
        public static final String ENTRY_BASEUNIT_QTY = "e_baseunitqty";


    /**
     * The header tax local key is taxlocamt, which differs from the entry form e_taxlocalamt, so
     * the two cannot be derived from each other.
     */
    public static final String HEAD_AMOUNT = "amount";
    /** 本位币金额 */
    public static final String HEAD_LOCAL_AMT = "localamt";
    /** 税额 */
    public static final String HEAD_TAX = "tax";
    /** 本位币税金 */
    public static final String HEAD_TAX_LOCAL_AMT = "taxlocamt";

    // 计划
    public static final String ENTRY_P_DUE_DATE = "planduedate";
    /**
     * The plan keys mostly start with plan and have no prefix, while the plan uninvoiced keys use
     * a p_ prefix.
     */
    public static final String ENTRY_P_PRICE_TAX = "planpricetax";
    public static final String ENTRY_P_SETTLE_TYPE = "plansettletype";
    public static final String ENTRY_P_PRICE_TAX_LOCAL = "planpricetaxloc";
    /** 计划未开票金额 */
    public static final String ENTRY_P_UN_INVOICED_AMT = "p_uninvoicedamt";
    /** 计划未开票本位币金额 */
    public static final String ENTRY_P_UN_INVOICED_LOCAL_AMT = "p_uninvoicedlocamt";
    /**
     * Deduction and cost keys carry no e_ prefix.
     */
    public static final String DEDUCRATE = "deductiblerate";
    public static final String CURDEDUCAMT = "curdeductibleamt";
    public static final String INTERCOSTAMT = "intercostamt";
    /**
     * 涉农产品
     */
    public static final String FARMPRODUCTS ="e_farmproducts";
    /**
     * Header currency keys, one for the base currency and one for the transaction currency.
     */
    public static final String HEAD_BASECURRENCY = "basecurrency";
    public static final String HEAD_CURRENCY = "currency";
}
