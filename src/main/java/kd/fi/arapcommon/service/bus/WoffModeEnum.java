/*
 * The ways estimated bills are written off against finance bills: by the same source entry, by
 * matching fields, by core bill, by core bill within a group, or of written-off estimates against
 * each other. The value is what the write-off extension points are told.
 */
package kd.fi.arapcommon.service.bus;

public enum WoffModeEnum {
    SAMESOURCE("samesource"),
    MATCH("match"),
    COREBILL("corebill"),
    GROUPCOREBILL("groupcorebill"),
    WRITTENOFF("writtenoff");

    private final String value;

    WoffModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
