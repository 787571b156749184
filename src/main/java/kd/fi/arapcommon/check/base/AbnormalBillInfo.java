/*
 * One abnormal bill that a data-check item found: the bill's id and number, the entity it belongs
 * to and the message that says what is wrong with it.
 */
package kd.fi.arapcommon.check.base;

import java.io.Serializable;

/**
 * 数据检查异常单据信息
 */
public class AbnormalBillInfo implements Serializable {

    private final long billId;
    private final String billNo;
    private final String entity;
    private final String message;

    public AbnormalBillInfo(long billId, String billNo, String entity, String message) {
        this.billId = billId;
        this.billNo = billNo;
        this.entity = entity;
        this.message = message;
    }

    public long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getEntity() {
        return entity;
    }

    public String getMessage() {
        return message;
    }
}
