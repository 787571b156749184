/*
 * Collaboration status that a target tenant reports back for a synced source bill:
 * CtBotpHelper.updateCoopstatus sends SUCCESS or FAIL per source bill id through the
 * updateCoopStatus API, using getValue as the status code.
 */
package kd.fi.arapcommon.ct.param;

/**
 * 多租户协同状态
 */
public enum CoopStatusEnum {
    SUCCESS("1"),
    FAIL("2");

    private final String value;

    CoopStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
