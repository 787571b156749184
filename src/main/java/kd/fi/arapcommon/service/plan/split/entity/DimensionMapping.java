/*
 * Pairs a detail entry field with the repayment plan entry field that carries the same dimension
 * value, for example the detail row's material and the plan row's material.
 */
package kd.fi.arapcommon.service.plan.split.entity;

public class DimensionMapping {

    /**
     * 明细分录字段
     */
    private final String detailEntryKey;

    /**
     * 收付款计划分录字段
     */
    private final String planEntryKey;

    public DimensionMapping(String detailEntryKey, String planEntryKey) {
        this.detailEntryKey = detailEntryKey;
        this.planEntryKey = planEntryKey;
    }

    public String getDetailEntryKey() {
        return detailEntryKey;
    }

    public String getPlanEntryKey() {
        return planEntryKey;
    }
}
