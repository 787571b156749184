/*
 * Carries one freeze or unfreeze request of a bill list through FreezeServiceHelper: the bill
 * entity and the bill primary keys, optionally the entry entity with the entry ids of an
 * entry-level freeze, the target freeze state, the reason text and operation key, the operation
 * type (manual from a page, auto from a service), the org, and the bills as loaded for the
 * update. The flags tell the caller how to go on: next is set when the update may run at once,
 * success and msg report an abort, and showMessage is cleared when only part of the selection
 * passed the operation. New instances start as successful and showing messages.
 */
package kd.fi.arapcommon.service.freeze.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FreezeVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> entryIds = new ArrayList<>();
    private List<Object> pkIds = new ArrayList<>();
    private String billEntity;
    private String freezeState;
    private boolean isEntryFreeze;
    private String freezeMsg;
    private String freezeOpKey;
    private boolean isEntryShow;
    private String entryEntity;
    private String opType = "manual";
    private Long orgId;
    private boolean success = true;
    private String msg;
    private boolean showMessage = true;
    private boolean next;
    private transient List<DynamicObject> bills = new ArrayList<>();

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

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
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

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isNext() {
        return next;
    }

    public void setNext(boolean next) {
        this.next = next;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        this.bills = bills;
    }
}
