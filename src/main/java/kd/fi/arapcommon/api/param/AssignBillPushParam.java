/*
 * Carries the inputs for pushing a source bill, or one of its entries, to a target bill. These are
 * the source IDs, the field values and entry rows to write on the target, a transfer type,
 * arguments that adjust the push, and a recalculation flag. Constructors cover the usual mixes of
 * bill ID, entry ID and a single target field, and the script-exposed setters fill in the rest.
 * Every collection starts empty and mutable, and the getters return the stored instances, so
 * callers can add to them in place.
 */
package kd.fi.arapcommon.api.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class AssignBillPushParam implements Serializable {
    /**
     * These are primitive longs, so an ID that is never set reads as 0 rather than null.
     */
    private long sourBillId; //源单Id
    private long sourBillEntryId; // 源单分录主键
    /**
     * 目标字段值Map
     */
    private Map<String, Object> tarFieldValueMap = new HashMap<>(2);
    /**
     * 目标分录数据列表
     */
    private List<Map<String, Object>> tarInvEntrys = new ArrayList<>(2);
    private String transferType; // 调拨类型
    /**
     * 调整下推单据、分录、单据类型的参数
     */
    private Map<String, String> adjustPushArgsMap = new HashMap<>(2);
    /**
     * 重算标识，默认值为true
     */
    private boolean reCalculate = true;

    public Map<String, String> getAdjustPushArgsMap() {
        return adjustPushArgsMap;
    }

    @SdkDeprecated
    public void setAdjustPushArgsMap(Map<String, String> adjustPushArgsMap) {
        // Replaces the instance rather than merging into it, so passing null makes the getter
        // return null.
        this.adjustPushArgsMap = adjustPushArgsMap;
    }

    /**
     * Leaves sourBillEntryId at 0, and both maps and the entry list empty.
     */
    public AssignBillPushParam(long sourBillId) {
        this.sourBillId = sourBillId;
    }

    public AssignBillPushParam(long sourBillId, long sourBillEntryId) {
        this.sourBillId = sourBillId;
        this.sourBillEntryId = sourBillEntryId;
    }

    /**
     * Seeds tarFieldValueMap with exactly one pair; further fields go in through
     * getTarFieldValueMap or setTarFieldValueMap.
     */
    public AssignBillPushParam(long sourBillId, String tarFieldKey, Object tarFieldValue) {
        this.sourBillId = sourBillId;
        this.tarFieldValueMap.put(tarFieldKey, tarFieldValue);
    }

    public AssignBillPushParam(long sourBillId, long sourBillEntryId, String tarFieldKey, Object tarFieldValue) {
        this.sourBillId = sourBillId;
        this.sourBillEntryId = sourBillEntryId;
        this.tarFieldValueMap.put(tarFieldKey, tarFieldValue);
    }

    /**
     * Leaves sourBillId at 0 until setSourBillId is called.
     */
    public AssignBillPushParam() {
    }

    @KSMethod
    public long getSourBillId() {
        return sourBillId;
    }

    @KSMethod
    public void setSourBillId(long sourBillId) {
        this.sourBillId = sourBillId;
    }

    @KSMethod
    public long getSourBillEntryId() {
        return sourBillEntryId;
    }

    @KSMethod
    public void setSourBillEntryId(long sourBillEntryId) {
        this.sourBillEntryId = sourBillEntryId;
    }

    @KSMethod
    @SdkDeprecated
    public Map<String, Object> getTarFieldValueMap() {
        // Returns the live map, so entries put into it by a caller are what the consumer of this
        // object reads.
        return tarFieldValueMap;
    }

    @KSMethod
    public void setTarFieldValueMap(Map<String, Object> tarFieldValueMap) {
        this.tarFieldValueMap = tarFieldValueMap;
    }

    @Deprecated
    @KSMethod
    public Set<String> getInvSerialNoSet() {
        return invSerialNoSet;
    }

    @Deprecated
    @KSMethod
    public void setInvSerialNoSet(Set<String> invSerialNoSet) {
        this.invSerialNoSet = invSerialNoSet;
    }

    @KSMethod
    public String getTransferType() {
        return transferType;
    }

    @KSMethod
    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    @KSMethod
    public List<Map<String, Object>> getTarInvEntrys() {
        return tarInvEntrys;
    }

    @KSMethod
    public void setTarInvEntrys(List<Map<String, Object>> tarInvEntrys) {
        this.tarInvEntrys = tarInvEntrys;
    }

    @KSMethod
    public boolean isReCalculate() {
        return reCalculate;
    }

    @KSMethod
    public void setReCalculate(boolean reCalculate) {
        this.reCalculate = reCalculate;
    }

    @Deprecated
    private Set<String> invSerialNoSet = new HashSet<>(2);

    @Override
    public String toString() {
        // Leaves out invSerialNoSet; the nested maps and the list print through their own
        // toString.
        return "AssignBillPushParam{" +
                "sourBillId=" + sourBillId +
                ", sourBillEntryId=" + sourBillEntryId +
                ", tarFieldValueMap=" + tarFieldValueMap +
                ", tarInvEntrys=" + tarInvEntrys +
                ", transferType='" + transferType + '\'' +
                ", adjustPushArgsMap=" + adjustPushArgsMap +
                ", reCalculate=" + reCalculate +
                '}';
    }
}
