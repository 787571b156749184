/*
 * One operation log entry to write through OpLogServiceHelper: the operation, the entity and the
 * bill number it ran on. With ignoreLogParam set the entry describes the bill by its number alone.
 * The setters return the entry so calls can be chained.
 */
package kd.fi.arapcommon.service.log;

public class OpLogInfo {

    private String opName;
    private String entity;
    private String billNo;
    private boolean ignoreLogParam;

    public String getOpName() {
        return opName;
    }

    public OpLogInfo setOpName(String opName) {
        this.opName = opName;
        return this;
    }

    public String getEntity() {
        return entity;
    }

    public OpLogInfo setEntity(String entity) {
        this.entity = entity;
        return this;
    }

    public String getBillNo() {
        return billNo;
    }

    public OpLogInfo setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public boolean isIgnoreLogParam() {
        return ignoreLogParam;
    }

    public OpLogInfo setIgnoreLogParam(boolean ignoreLogParam) {
        this.ignoreLogParam = ignoreLogParam;
        return this;
    }
}
