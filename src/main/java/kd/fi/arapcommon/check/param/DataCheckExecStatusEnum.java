/*
 * Execution status of one item of a data-check task, as its stored result holds it: executing
 * while the item runs, then success, or failed when the item threw.
 */
package kd.fi.arapcommon.check.param;

/**
 * 数据检查执行状态
 */
public enum DataCheckExecStatusEnum {

    EXECUTING("1"),
    SUCCESS("2"),
    FAIL("3");

    private final String value;

    DataCheckExecStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
