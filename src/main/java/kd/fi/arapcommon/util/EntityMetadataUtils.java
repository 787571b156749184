/*
 * Looks up field metadata of bill entities: date fields, properties by key, the main-organization
 * field and sub-entity types, and decides whether a field belongs to the header or to an entry.
 * Entity types come from MetadataServiceHelper by entity key or are passed in. getEntryProps
 * supplies the entries the other methods search, taking only the type's direct entry properties
 * and skipping link entries. Searches go one entry level deep: header properties first, then each
 * entry's item type in declared order.
 */
package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 实体元数据工具，获取字段信息
 *
 */
public class EntityMetadataUtils {

    /**
     * 查询单据实体中所有时间字段
     *
     * @param entity 实体标识
     * @return 日期字段列表
     */
    @SdkDeprecated
    public static List<DateTimeProp> getDateProps(String entity) {
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(entity);
        DataEntityPropertyCollection properties = dt.getProperties();
        List<DateTimeProp> result = new ArrayList<>();
        // Header date fields come first in the result, then each entry's in entry order; date
        // fields of nested entries are not reached.
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof DateTimeProp) {
                result.add((DateTimeProp) prop);
            }
        }
        List<EntryProp> entryProps = getEntryProps(dt);
        for (EntryProp entryProp : entryProps) {
            for (IDataEntityProperty prop : entryProp._collectionItemPropertyType.getProperties()) {
                if (prop instanceof DateTimeProp) {
                    result.add((DateTimeProp) prop);
                }
            }
        }
        return result;
    }

    /**
     * 获取实体属性（支持分录属性）
     */
    @SdkDeprecated
    public static DynamicProperty getProperty(String entityKey, String key) {
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(entityKey);
        return getProperty(dt, key);
    }

    /**
     * 获取实体属性（支持分录属性）
     */
    public static DynamicProperty getProperty(MainEntityType dt, String key) {
        // A header property wins over an entry property with the same key, and among entries the
        // first in declared order wins; null means no match anywhere.
        DynamicProperty property = dt.getProperty(key);
        if (property == null) {
            List<EntryProp> entryProps = EntityMetadataUtils.getEntryProps(dt);
            for (EntryProp entryProp : entryProps) {
                property = entryProp._collectionItemPropertyType.getProperty(key);
                if (property != null) {
                    return property;
                }
            }
        }
        return property;
    }

    /**
     * 检查某个字段在实体中是否存在
     *
     * @param dataEntityType 实体类型
     * @param fieldName 字段名
     * @return 是否存在
     */
    public static boolean containsProperty(IDataEntityType dataEntityType, String fieldName) {
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Matches case-insensitively and only among the type's direct properties, so fields inside
        // entries are not found here.
        for (IDataEntityProperty p : properties) {
            if (p.getName().equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查是否包含分录字段
     *
     * @param fields 字段
     * @param dataEntityType 实体
     * @return 是否包含
     */
    public static boolean containsEntryField(Collection<String> fields, MainEntityType dataEntityType) {
        // Stops at the first entry field; an empty collection gives false.
        for (String field : fields) {
            if (isEntryField(dataEntityType, field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查是否为分录字段（表头不存在的字段也视为分录字段）
     *
     * @param dt entity
     * @param propName name
     * @return 是否为分录字段
     */
    public static boolean isEntryField(MainEntityType dt, String propName) {
        List<EntryProp> entryProps = getEntryProps(dt);
        // Only the part before the first dot is tested, so "entryentity.amount" is judged by
        // "entryentity".
        String prefix = getPrefix(propName);
        for (EntryProp entryProp : entryProps) {
            if (entryProp.getName().equalsIgnoreCase(prefix)) {
                return true;
            }
        }
        // A plain name such as "amount" that is neither an entry nor a header property also counts
        // as an entry field.
        DynamicProperty property = dt.getProperty(prefix);
        if (property == null) {
            return true;
        }
        return false;
    }

    private static String getPrefix(String str) {
        // A leading dot or no dot keeps the whole string: ".x" and "amount" come back unchanged,
        // while "e.amount" gives "e".
        int index = str.indexOf('.');
        index = index > 0 ? index : str.length();
        return str.substring(0, index);
    }

    public static List<String> getProperties(DynamicObject bill) {
        List<String> props = new ArrayList();
        DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();
        for (IDataEntityProperty prop : properties) {
            // Unlike getEntryProps, this check also includes link entries.
            if (prop instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties =
                        ((EntryProp) prop)._collectionItemPropertyType.getProperties();
                for (IDataEntityProperty eProp : entryProperties) {
                    props.add(eProp.getName());
                }
            }
            // The entry's own name is added after its child names, so the list mixes header, entry
            // and entry-child names.
            props.add(prop.getName());
        }
        return props;
    }

    public static List<IDataEntityProperty> getProperties(String entityKey) {
        MainEntityType journalEntityDataType = MetadataServiceHelper.getDataEntityType(entityKey);
        List<IDataEntityProperty> props = new ArrayList();
        DataEntityPropertyCollection properties = journalEntityDataType.getProperties();
        for (IDataEntityProperty prop : properties) {
            // Entries are flattened here: their child properties are listed and the entry property
            // itself is left out.
            if (prop instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties =
                        ((EntryProp) prop)._collectionItemPropertyType.getProperties();
                for (IDataEntityProperty eProp : entryProperties) {
                    props.add(eProp);
                }
            } else {
                props.add(prop);
            }
        }
        return props;
    }

    public static List<EntryProp> getEntryProps(IDataEntityType dataType) {
        List<EntryProp> entrys = new ArrayList();
        DataEntityPropertyCollection properties = dataType.getProperties();
        for (IDataEntityProperty pro : properties) {
            // Link entries are excluded, so every caller of this helper ignores them.
            if (pro instanceof EntryProp && !(pro instanceof LinkEntryProp)) {
                entrys.add((EntryProp) pro);
            }
        }
        return entrys;
    }

    public static IDataEntityProperty getMainOrgProp(String entityKey) {
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(entityKey);
        DataEntityPropertyCollection properties = dt.getProperties();
        for (IDataEntityProperty prop : properties) {
            // Returns the first main-organization property of the header, or null when the entity
            // has none.
            if (prop instanceof MainOrgProp) {
                return prop;
            }
        }
        return null;
    }

    /**
     * 判断传入的dynamicobject对象是否存在某属性
     */
    @SdkDeprecated
    public static boolean isExistProperty(DynamicObject bill, String propertyName) {
        boolean isExistProperty = false;
        // A null bill, or a bill whose type is null, counts as lacking the property.
        if (bill == null) {
            return false;
        }
        DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
        if (dynamicObjectType != null) {
            DynamicProperty property = dynamicObjectType.getProperty(propertyName);
            if (property != null) {
                isExistProperty = true;
            }
        }
        return isExistProperty;
    }

    /***
     * 获取entityName 下selectProperties字符串属性组成的子实体类型
     * 
     * @param entityName 全实体标识
     * @param selectProperties 属性字符串，逗号分隔
     * @return 子实体类型
     */
    public static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        // Names are trimmed and deduplicated before the lookup: "billno, org ,billno" asks for
        // {billno, org}.
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet<>(properties.length);
        for (String prop : properties) {
            select.add(prop.trim());
        }
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getSubDataEntityType(entityName, select);
        return dynamicObjectType;
    }


}
