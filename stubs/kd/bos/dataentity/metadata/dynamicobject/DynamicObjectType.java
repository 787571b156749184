/* Stand-in for the ERP platform: the type of a dynamic object; grows when a value is set under a new name. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected DynamicCollectionProperty parentProperty;
    protected LocaleString displayName;
    protected String alias;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }

    public <T extends DynamicProperty> T addProperty(T prop) {
        prop.setParent(this);
        properties.add(prop);
        return prop;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty prop) {
        return addProperty(prop);
    }

    void setParentProperty(DynamicCollectionProperty parentProperty) {
        this.parentProperty = parentProperty;
    }

    /** The type of the object that holds this type's rows, or null for a top-level type. */
    public DynamicObjectType getParent() {
        return parentProperty == null ? null : (DynamicObjectType) parentProperty.getParent();
    }

    @Override
    public String toString() {
        return name;
    }
}
