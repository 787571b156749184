/* Example of what the inventory app answers when asked for the kit quantities still allowed: for each outbound row asked
 * about (salOutBillEntryId), its kit row as the store holds it in "im_kitrow" (id = the outbound row id, mainentryid
 * = the core order row, maxqty, bluefullset, redfullset). */
package kd.scmc.im.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvKitService {

    public Map<Long, Map<String, Object>> getMaxBaseQty(List<Map<String, Object>> params) {
        Map<Long, Map<String, Object>> out = new HashMap<>();
        for (Map<String, Object> param : params) {
            Long rowId = (Long) param.get("salOutBillEntryId");
            DynamicObject kit = BusinessDataServiceHelper.loadSingle(rowId, "im_kitrow");
            if (kit != null) {
                Map<String, Object> value = new HashMap<>();
                value.put("maxOutBaseQty", kit.getBigDecimal("maxqty"));
                value.put("mainBillEntryId", kit.getLong("mainentryid"));
                value.put("hasblueorderfullset", kit.getBoolean("bluefullset"));
                value.put("hasredorderfullset", kit.getBoolean("redfullset"));
                out.put(rowId, value);
            }
        }
        return out;
    }
}
