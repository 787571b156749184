/* Stand-in for the ERP platform: a cross-tenant sync rule: its id and whether it is enabled. */
package kd.bos.entity.ctbotp;

public class CtConvertRuleElement {
    private final String id;
    private final boolean enabled;

    public CtConvertRuleElement(String id, boolean enabled) {
        this.id = id;
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
