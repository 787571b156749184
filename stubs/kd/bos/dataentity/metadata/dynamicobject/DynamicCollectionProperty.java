/* Stand-in for the ERP platform: a property holding a collection of child objects (an entry). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicCollectionProperty() {
        propertyType = DynamicObjectCollection.class;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this._collectionItemPropertyType = itemType;
        itemType.setParentProperty(this);
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(_collectionItemPropertyType, owner);
    }
}
