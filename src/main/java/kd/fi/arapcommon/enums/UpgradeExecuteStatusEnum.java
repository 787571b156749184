/*
 * Execute status of an upgrade task head (t_arap_upgradeconfig) and of each of its entries
 * (t_arap_upgradeentry): waiting, running, done or failed. getValue is what the fexecutestatus
 * columns store.
 */
package kd.fi.arapcommon.enums;

public enum UpgradeExecuteStatusEnum {
    WAIT("A"),
    DOING("B"),
    DONE("C"),
    FAILED("D");

    private final String value;

    UpgradeExecuteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
