/*
 * Reads a bill row's extension field values for its settlement VO: for each configured key the
 * value comes from the entry row when the row has that field, else from the bill header, and is
 * kept under the settlement record's field name. A field on neither is left out.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.util.EntityMetadataUtils;

public class SettleRecordExtConverter {

    public static Map<String, Object> convert(DynamicObject bill, DynamicObject entry, List<SettleRecordExtDataListKeyVO> extKeys) {
        Map<String, Object> extFields = new HashMap<>(extKeys.size());
        for (SettleRecordExtDataListKeyVO key : extKeys) {
            if (EntityMetadataUtils.isExistProperty(entry, key.getBillKey())) {
                extFields.put(key.getRecordKey(), entry.get(key.getBillKey()));
            } else if (EntityMetadataUtils.isExistProperty(bill, key.getBillKey())) {
                extFields.put(key.getRecordKey(), bill.get(key.getBillKey()));
            }
        }
        return extFields;
    }
}
