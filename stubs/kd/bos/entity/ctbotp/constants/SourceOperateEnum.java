/* Stand-in for the ERP platform: what started a cross-tenant push. */
package kd.bos.entity.ctbotp.constants;

public enum SourceOperateEnum {
    EVENT("event");

    private final String value;

    SourceOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
