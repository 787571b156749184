/* Stand-in for the ERP platform: the payload of a cross-tenant sync, per target entity the data objects of its bills. */
package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CtExtendedDataEntitySet {
    private final Map<String, List<CtExtendedDataEntity>> extDataEntityMap = new LinkedHashMap<>();

    public void add(String entityKey, CtExtendedDataEntity entity) {
        extDataEntityMap.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public Map<String, List<CtExtendedDataEntity>> getExtDataEntityMap() {
        return extDataEntityMap;
    }
}
