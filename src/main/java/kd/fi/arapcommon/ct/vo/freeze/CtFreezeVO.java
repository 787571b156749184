/*
 * Serializable carrier for the result of a freeze callback. It names the bill entity and the bill
 * primary keys, and optionally an entry entity with its entry ids. It also holds the freeze state,
 * freeze message and freeze operation key, an operation type and an org id, plus an outcome flag
 * and message. All accessors simply store and return fields without checks, so lists are kept as
 * the same references the caller passed.
 */
package kd.fi.arapcommon.ct.vo.freeze;

import java.io.Serializable;
import java.util.List;

/**
 * 订阅协同平台的冻结回调服务 返回类
 * Package kd.fi.arapcommon.ct.vo.freeze
 */
public class CtFreezeVO implements Serializable {
    /**
     * Entry-level ids, typed as Long, unlike pkIds.
     */
    private List<Long> entryIds;
    /**
     * Bill primary keys are typed as Object, so any key type can be carried.
     */
    private List<Object> pkIds;
    private String billEntity;
    private String freezeState;
    /**
     * The setter for this flag is setEntryFreeze; the "is" prefix is dropped on the setter only.
     */
    private boolean isEntryFreeze;
    private String freezeMsg;
    private String freezeOpKey;
    private boolean isEntryShow;
    private String entryEntity;
    private String opType;
    private long orgId;
    /**
     * Starts as true, so a new instance reports success until setSuccess(false) is called.
     */
    private boolean success = true;
    private String msg;

    public List<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(List<Long> entryIds) {
        this.entryIds = entryIds;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getFreezeState() {
        return freezeState;
    }

    public void setFreezeState(String freezeState) {
        this.freezeState = freezeState;
    }

    public boolean isEntryFreeze() {
        return isEntryFreeze;
    }

    /**
     * Assigns the field without "this.", since the parameter name entryFreeze differs from the
     * field name.
     */
    public void setEntryFreeze(boolean entryFreeze) {
        isEntryFreeze = entryFreeze;
    }

    public String getFreezeMsg() {
        return freezeMsg;
    }

    public void setFreezeMsg(String freezeMsg) {
        this.freezeMsg = freezeMsg;
    }

    public String getFreezeOpKey() {
        return freezeOpKey;
    }

    public void setFreezeOpKey(String freezeOpKey) {
        this.freezeOpKey = freezeOpKey;
    }

    /**
     * Like isEntryFreeze, this getter and setEntryShow work on a field whose name carries the "is"
     * prefix.
     */
    public boolean isEntryShow() {
        return isEntryShow;
    }

    public void setEntryShow(boolean entryShow) {
        isEntryShow = entryShow;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    /**
     * A primitive long, so an unset org id reads as 0, not null.
     */
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
