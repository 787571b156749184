/*
 * Lists the settle relations, each with a localized name, the code stored on settlement records
 * as settlerelation, whether its records are payable-side (ap_settlerecord) or receivable-side
 * (ar_settlerecord) ones, and the main and assisting bill entities it settles. getEntityByRelation
 * gives those two entities, main first, or an empty list for an unknown code.
 */
package kd.fi.arapcommon.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum SettleRelationEnum {
    /**
     * The ap flag splits the constants into two blocks: the nine constants through PAYTRANS are
     * true and the ten from RECSETTLE on are false. Declaration order is also the order in which
     * values() scans and in which the two filter methods return them.
     */
    APPAYSETTLE(new MultiLangEnumBridge("应付结算付款", "SettleRelationEnum_0", "fi-arapcommon"), "appaysettle", true, "ap_finapbill", "cas_paybill"),
    APARSETTLE(new MultiLangEnumBridge("应付冲应收", "SettleRelationEnum_1", "fi-arapcommon"), "aparsettle", true, "ap_finapbill", "ar_finarbill"),
    /**
     * APSELF and PAYTRANS carry the same pair of entities (ap_finapbill twice), and ARSELF and
     * ARTRANSFER do likewise, so getEntityByRelation cannot tell these relations apart and the
     * entity pair cannot be used to identify a relation.
     */
    APSELF(new MultiLangEnumBridge("应付单自身结算", "SettleRelationEnum_2", "fi-arapcommon"), "apself", true, "ap_finapbill", "ap_finapbill"),
    PAYRECSETTLE(new MultiLangEnumBridge("付款冲收款", "SettleRelationEnum_3", "fi-arapcommon"), "payrecsettle", true, "cas_paybill", "cas_recbill"),
    PAYSELF(new MultiLangEnumBridge("付款单自身结算", "SettleRelationEnum_4", "fi-arapcommon"), "payself", true, "cas_paybill", "cas_paybill"),
    APRECSETTLE(new MultiLangEnumBridge("应付结算收款", "SettleRelationEnum_5", "fi-arapcommon"), "aprecsettle", true, "ap_finapbill", "cas_recbill"),
    PAYCLEARINGSETTLE(new MultiLangEnumBridge("付款单清理", "SettleRelationEnum_6", "fi-arapcommon"), "payclearingsettle", true, "cas_paybill", "ap_liquidation"),
    APLIQUIDATIONSETTLE(new MultiLangEnumBridge("应付单清理", "SettleRelationEnum_7", "fi-arapcommon"), "apliquidationsettle", true, "ap_finapbill", "ap_liquidation"),
    PAYTRANS(new MultiLangEnumBridge("应付单转移", "SettleRelationEnum_8", "fi-arapcommon"), "paytrans", true, "ap_finapbill", "ap_finapbill"),
    RECSETTLE(new MultiLangEnumBridge("应收结算收款", "SettleRelationEnum_9", "fi-arapcommon"), "recsettle", false, "ar_finarbill", "cas_recbill"),
    ARAPSETTLE(new MultiLangEnumBridge("应收冲应付", "SettleRelationEnum_10", "fi-arapcommon"), "arapsettle", false, "ar_finarbill", "ap_finapbill"),
    ARSELF(new MultiLangEnumBridge("应收单自身结算", "SettleRelationEnum_11", "fi-arapcommon"), "arself", false, "ar_finarbill", "ar_finarbill"),
    RECPAYSETTLE(new MultiLangEnumBridge("收款冲付款", "SettleRelationEnum_12", "fi-arapcommon"), "recpaysettle", false, "cas_recbill", "cas_paybill"),
    RECSELF(new MultiLangEnumBridge("收款单自身结算", "SettleRelationEnum_13", "fi-arapcommon"), "recself", false, "cas_recbill", "cas_recbill"),
    ARPAYSETTLE(new MultiLangEnumBridge("应收结算付款", "SettleRelationEnum_14", "fi-arapcommon"), "arpaysettle", false, "ar_finarbill", "cas_paybill"),
    BADDEBTRECOVERY(new MultiLangEnumBridge("坏账收回", "SettleRelationEnum_15", "fi-arapcommon"), "baddebtrecovery", false, "ar_baddebtlossbill", "cas_recbill"),
    RECCLEARINGSETTLE(new MultiLangEnumBridge("收款单清理", "SettleRelationEnum_16", "fi-arapcommon"), "recclearingsettle", false, "cas_recbill", "ar_liquidation"),
    ARLIQUIDATIONSETTLE(new MultiLangEnumBridge("应收单清理", "SettleRelationEnum_17", "fi-arapcommon"), "arliquidationsettle", false, "ar_finarbill", "ar_liquidation"),
    ARTRANSFER(new MultiLangEnumBridge("应收单转移", "SettleRelationEnum_18", "fi-arapcommon"), "artransfer", false, "ar_finarbill", "ar_finarbill");

    private final MultiLangEnumBridge bridge;
    /**
     * The lookups return the first constant whose code matches, so each code must stay unique
     * among the constants.
     */
    private final String value;
    private final boolean ap;
    private final String mainEntity;
    private final String asstEntity;

    SettleRelationEnum(MultiLangEnumBridge bridge, String value, boolean ap, String mainEntity, String asstEntity) {
        this.bridge = bridge;
        this.value = value;
        this.ap = ap;
        this.mainEntity = mainEntity;
        this.asstEntity = asstEntity;
    }

    public String getName() {
        // The localized text is resolved each time getName is called, so it follows the language
        // of the current request, not the one in use when the enum was loaded.
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * True for relations whose records are kept as ap_settlerecord.
     */
    public boolean isAp() {
        return ap;
    }

    /**
     * The localized name of the relation with this code, or null for an unknown code.
     */
    public static String getNameByValue(String value) {
        for (SettleRelationEnum relation : values()) {
            // The match is exact and case-sensitive, so "APSELF" finds nothing. A null argument
            // matches no constant, because equals is called on the non-null stored code, so the
            // method returns null instead of throwing.
            if (relation.value.equals(value)) {
                return relation.getName();
            }
        }
        return null;
    }

    /**
     * [main entity, assisting entity] of the relation with this code; empty for an unknown code.
     */
    public static List<String> getEntityByRelation(String value) {
        for (SettleRelationEnum relation : values()) {
            if (relation.value.equals(value)) {
                // For example, "aparsettle" gives [ap_finapbill, ar_finarbill]. The list from
                // Arrays.asList has a fixed size, so add or remove on it throws
                // UnsupportedOperationException.
                return Arrays.asList(relation.mainEntity, relation.asstEntity);
            }
        }
        // The empty list is immutable, so a caller must not add entities to it. Callers can test
        // isEmpty to detect an unknown or null code.
        return Collections.emptyList();
    }

    public static SettleRelationEnum[] getApSettleRelation() {
        // The stream yields a new array on every call, in declaration order: the nine payable-side
        // relations from APPAYSETTLE to PAYTRANS. A caller may reorder it without affecting other
        // callers.
        return Arrays.stream(values()).filter(SettleRelationEnum::isAp).toArray(SettleRelationEnum[]::new);
    }

    public static SettleRelationEnum[] getArSettleRelation() {
        // The negated filter makes the two arrays complementary, so every constant appears in
        // exactly one of them. This one holds the ten relations from RECSETTLE to ARTRANSFER.
        return Arrays.stream(values()).filter(relation -> !relation.isAp()).toArray(SettleRelationEnum[]::new);
    }
}
