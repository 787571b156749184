/*
 * Gathers the distinct values of one field across all rows of a named entry of several bills into
 * a raw HashSet. Input that ObjectUtils reports empty gives an empty set, bills whose entry is
 * empty are skipped, and null field values collapse into a single null element.
 */
package kd.fi.arapcommon.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;

/**
 * DynamicObject相关工具类
 */
public class DynamicObjectUtils {

    /**
     * 获取动态对象集合中的某个分录的某个字段值集合
     */
    public static Set extractEntryFieldSet(Iterable<DynamicObject> dynamicObjectCollection, String entry, String field) {
        Set all = new HashSet();
        if (ObjectUtils.isEmpty(dynamicObjectCollection)) {
            return all;
        }
        dynamicObjectCollection.forEach(o -> {
            DynamicObjectCollection entryRows = o.getDynamicObjectCollection(entry);
            if (ObjectUtils.isEmpty(entryRows)) {
                return;
            }
            entryRows.stream().forEach(dynamicObject -> all.add(dynamicObject.get(field)));
        });
        return all;
    }


}
