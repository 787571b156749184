/* Stand-in for the ERP platform: the main organization reference of a bill. */
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {
    public MainOrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
