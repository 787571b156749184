/*
 * Execution states of a settlement log: running while a settlement is in progress, then done or
 * failed. getValue gives the code stored in the log's executestatus field.
 */
package kd.fi.arapcommon.enums;

public enum SettleLogExecStatusEnum {

    DOING("doing"), DONE("done"), FAILED("failed");

    private final String value;

    SettleLogExecStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
