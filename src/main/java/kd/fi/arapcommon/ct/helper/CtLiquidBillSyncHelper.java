/*
 * Static lookup tables, filled once at class load: the entry field of each bill entity, and the
 * liquidation bill types accepted for cross-group clearing.
 */
package kd.fi.arapcommon.ct.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * 跨集团清算单同步辅助类。
 */
public class CtLiquidBillSyncHelper {
    // 单据实体与分录字段的对应关系
    public static final Map<String, String> ENTITY_ENTRY_MAP;
    // 支持跨集团清算接入的单据。
    public static final String[] LIQUID_BILL_ADAPTED_BILL_TYPES = {"ar_liquidation", "ap_liquidation"};

    static {
        ENTITY_ENTRY_MAP = new HashMap<>();
        ENTITY_ENTRY_MAP.put("ar_finarbill", "entry");
        // ap_finapbill alone keeps its lines under detailentry; all other mapped entities use
        // entry.
        ENTITY_ENTRY_MAP.put("ap_finapbill", "detailentry");
        ENTITY_ENTRY_MAP.put("ap_paidbill", "entry");
        ENTITY_ENTRY_MAP.put("ar_receivedbill", "entry");
        ENTITY_ENTRY_MAP.put("cas_paybill", "entry");
        ENTITY_ENTRY_MAP.put("cas_recbill", "entry");
    }

}
