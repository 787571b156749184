/*
 * One close-check item of the bills-in-transit kind: the bill entity it checks, its serialized
 * check condition (a QFilter) and the date field that places a bill in a period.
 */
package kd.fi.arapcommon.vo;

public class CheckItemDetailInfo {

    /**
     * 检查单据实体编码
     */
    private String checkBillId;

    /**
     * 检查条件（序列化的过滤条件）
     */
    private String checkCondition;

    /**
     * 期间日期字段
     */
    private String periodPropName;

    public String getCheckBillId() {
        return checkBillId;
    }

    public CheckItemDetailInfo setCheckBillId(String checkBillId) {
        this.checkBillId = checkBillId;
        return this;
    }

    public String getCheckCondition() {
        return checkCondition;
    }

    public CheckItemDetailInfo setCheckCondition(String checkCondition) {
        this.checkCondition = checkCondition;
        return this;
    }

    public String getPeriodPropName() {
        return periodPropName;
    }

    public CheckItemDetailInfo setPeriodPropName(String periodPropName) {
        this.periodPropName = periodPropName;
        return this;
    }
}
