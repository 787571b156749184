/*
 * Gathers bill-type ids and bill-type codes for AR and AP finance, business, suspense and
 * revenue-confirmation bills. It also keeps a static map from finance bill-type ids to settlement
 * bill-type values, built once when the class loads. Ids are Long constants and codes are strings,
 * and only some kinds have both.
 */
package kd.fi.arapcommon.consts;

import java.util.HashMap;
import java.util.Map;

import kd.fi.arapcommon.enums.SettleBillTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * The static block reads the Long constants declared above it. Boxed Long fields are not
 * compile-time constants, so they are set in textual order, and the block must stay after them or
 * it would store null keys.
 */
public class BillTypeConsts {
    // 财务单据类型id与结算单据类型Value的映射
    private static final Map<Long, String> billTypeMap = new HashMap<>();
    /** 标准应收单 */
    public static final Long ARFIN_STANDARD = 580977310207850496L;
    /** 费用应收单 */
    public static final Long ARFIN_EXPENSE = 580979143756231680L;
    /** 其他应收单 */
    public static final Long ARFIN_OTR = 580984824236356608L;
    /** 应收借款单 */
    public static final Long ARFIN_BORROW = 580986938819884032L;
    /**
     * These two ids, like the business, suspense, sales-fee, asset and revenue-confirmation ids,
     * are never put into billTypeMap, so a map lookup for them returns null.
     */
    public static final Long ARFIN_SERSAL = 735268140732146688L;
    public static final Long ARFIN_PROJECT_ID = 2456729986737285120L;

    // 财务单据类型编码
    public static final String ARFIN_STANDARD_NUM = "arfin_standard_BT_S";
    /**
     * Codes end in _BT_S and line up one to one with the ARFIN ids above.
     */
    public static final String ARFIN_EXPENSE_NUM = "arfin_expense_BT_S";
    public static final String ARFIN_OTR_NUM = "arfin_other_BT_S";
    public static final String ARFIN_BORROW_NUM = "arfin_borrowar_BT_S";
    public static final String ARFIN_SERSAL_NUM = "arfin_sersal_BT_S";
    public static final String ARFIN_PROJECT_NUM = "arfin_project_BT_S";

    /** 采购应付单 */
    public static final Long APFIN_PUR = 535198337297582080L;
    /** 费用应付单 */
    public static final Long APFIN_FEE = 535200219214678016L;
    /** 其他应付 */
    public static final Long APFIN_OTR = 535201617830512640L;
    /** 应付借款 */
    public static final Long APFIN_BORROW = 535203350950479872L;
    /** 采购费用应付 */
    public static final Long APFIN_PURFEE = 688848270033699840L;
    /** 销售费用应付 */
    public static final Long APFIN_SALEFEE = 1732559174216213504L;
    /** 固定资产 */
    public static final Long APFIN_ASSET = 912053011704994816L;

    /** 财务应付单单据类型编码 */
    public static final String APFIN_PUR_NUM = "ApFin_pur_BT_S";
    public static final String APFIN_FEE_NUM = "ApFin_fee_BT_S";
    public static final String APFIN_OTR_NUM = "ApFin_other_BT_S";
    public static final String APFIN_BORROW_NUM = "ApFin_borr_BT_S";
    public static final String APFIN_PURFEE_NUM = "ApFin_purfee_BT_S";
    public static final String APFIN_SALEFEE_NUM = "ApFin_salefee_BT_S";
    /**
     * The product and service codes have no Long id among these constants.
     */
    public static final String APFIN_PRODUCT_NUM = "ApFin_product_BT_S";
    public static final String APFIN_SERVICE_NUM = "ApFin_service_BT_S";
    /**
     * This code uses a different stem, ap_finapbill_, from the other ApFin_ codes.
     */
    public static final String APFIN_ASSET_NUM = "ap_finapbill_asset_BT_S";

    /** 标准业务应收单 */
    public static final Long ARBUS_STANDARD = 676495785168226304L;
    public static final Long ARBUS_PROJECT_ID = 2456575178919536640L;
    /**
     * Ends in _BT without the _S suffix used elsewhere, so it cannot be built by pattern.
     */
    public static final String ARBUS_PROJECT_NUM = "ar_busbill_project_BT";
    /**  标准采购应付单 */
    public static final Long APBUS_STADPUR = 683777200847102976L;
    /** 销售费用应付 */
    public static final Long APBUS_SALEFEE = 1732528341409358848L;
    /** 业务应付单单据类型编码 */
    public static final String APBUS_PUR_NUM = "ap_busbill_stadpur_BT_S";
    /**
     * Business payable codes. Only the standard purchase and sales-fee kinds also have Long ids
     * above.
     */
    public static final String APBUS_FEEPUR_NUM = "ap_busbill_feepur_BT_S";
    public static final String APBUS_PURFEE_NUM = "ap_busbill_purfee_BT_S";
    public static final String APBUS_SALEFEE_NUM = "ap_busbill_salefee_BT_S";
    public static final String APBUS_OTHER_NUM = "ap_busbill_other_BT_S";

    /** 应付挂账单 */
    /** 挂账单单据类型头 */
    public static final Long LOSS_HEAD = 625911066479582208L;
    /** 挂账单单据类型分录 */
    public static final Long LOSS_ENTRY = 625925735319624704L;
    /** 挂账单单据类型计划款 */
    public static final Long LOSS_PLANENTRY = 625935704785968128L;


    /** 应收收入确认单 */
    /** 标准应收收入确认单 */
    public static final String AR_REVCFM_STD_NUM = "ar_revcfmbill_standard_BT_S";
    /** 费用应收收入确认单 */
    public static final String AR_REVCFM_FEE_NUM = "ar_revcfmbill_fee_BT_S";
    /** 服务应收收入确认单 */
    public static final String AR_REVCFM_SVC_NUM = "ar_revcfmbill_service_BT_S";
    /** 其他应收收入确认单 */
    public static final String AR_REVCFM_OTR_NUM = "ar_revcfmbill_other_BT_S";
    /** 应收借款收入确认单 */
    public static final String AR_REVCFM_BORROW_NUM = "ar_revcfmbill_borrowar_BT_S";
    /** 项目业务应收收入确认单 */
    public static final String AR_REVCFM_PROJECT_NUM = "ar_revcfmbill_project_BT_S";
    /** 应收借款收入确认单 */
    public static final Long AR_REVCFM_BORROW = 1630607827666462720L;
    /** 项目业务应收收入确认单 */
    public static final Long AR_REVCFM_PROJECT_ID = 2456730795742905344L;

    static {
        // 标准应收单
        billTypeMap.put(ARFIN_STANDARD, SettleBillTypeEnum.STANDARD.getValue());
        // 费用应收单
        billTypeMap.put(ARFIN_EXPENSE, SettleBillTypeEnum.EXPENSE.getValue());
        // 其他应收
        billTypeMap.put(ARFIN_OTR, SettleBillTypeEnum.OTHERAR.getValue());
        // 应收借款
        billTypeMap.put(ARFIN_BORROW, SettleBillTypeEnum.ARBORROW.getValue());
        // 采购应付单
        billTypeMap.put(APFIN_PUR, SettleBillTypeEnum.PURCHASE.getValue());
        // 费用应付单
        billTypeMap.put(APFIN_FEE, SettleBillTypeEnum.FEE.getValue());
        // 其他应付单
        billTypeMap.put(APFIN_OTR, SettleBillTypeEnum.OTHERAP.getValue());
        // 应付借款单
        billTypeMap.put(APFIN_BORROW, SettleBillTypeEnum.APBORROW.getValue());
        // 采购费用应付
        billTypeMap.put(APFIN_PURFEE, SettleBillTypeEnum.PURFEEAP.getValue());
    }

    // 获取应收应付单据类型
    @SdkDeprecated
    public static Map<Long, String > getBillTypeMap(){
        // Returns the static HashMap itself, not a copy. A put or remove by any caller changes it
        // for every later user, and HashMap has no synchronization of its own.
        return billTypeMap;
    }
}
