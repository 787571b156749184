/*
 * One entry row returned by the cross-tenant bill field check: the bill id, the entry id and the
 * requested entry amounts by field key. The API builds it from a query row whose entry id is
 * aliased entry_id and whose fields are aliased to their own keys; the calling checker reads it
 * back from JSON and compares fieldMap with its own rows. A missing amount stays absent from the
 * map, and the checker counts it as zero.
 */
package kd.fi.arapcommon.ct.vo.check;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 跨租户单据字段校验结果行
 */
public class CtBillFieldCheckApiResultRow implements Serializable {

    private Long billId;
    private Long entryId;
    private Map<String, BigDecimal> fieldMap = new HashMap<>();

    public CtBillFieldCheckApiResultRow() {
    }

    public CtBillFieldCheckApiResultRow(DynamicObject row, Set<String> requiredFields) {
        this.billId = row.getLong("id");
        this.entryId = row.getLong("entry_id");
        for (String field : requiredFields) {
            Object value = row.get(field);
            if (value != null) {
                fieldMap.put(field, value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString()));
            }
        }
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Map<String, BigDecimal> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, BigDecimal> fieldMap) {
        this.fieldMap = fieldMap;
    }
}
