/* Stand-in for the ERP platform: a reference whose base data entity is chosen by another field. */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    public ItemClassProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
