/*
 * Base of the bill consistency checks that compare a few header fields with the other tenant's
 * bill of the same number: amounts by value (a missing amount counts as zero) and the trading
 * partner (asstact) by its number. The first differing field gives the bill's message. Subclasses
 * name the list API to query and the fields with their labels.
 */
package kd.fi.arapcommon.ct.service.check;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.fi.arapcommon.ct.param.DataECCheckParam;

/**
 * 单据字段跨租户一致性校验
 */
public abstract class AbstractCtBillAmountECCheckService extends AbstractCtDataECCheckService {

    /**
     * Key of the trading-partner field. It is the only compare field read as text through its
     * number rather than as an amount.
     */
    private static final String ASSTACT = "asstact";

    /**
     * 比对字段：字段标识 -> 字段名称
     */
    protected abstract Map<String, String> getCompareFields();

    /**
     * Walks getCompareFields in its iteration order and returns the message of the first
     * mismatching field; null means every field agrees. Unlike the Row overload, this one skips no
     * field from noNeedCheckPropList.
     */
    @Override
    protected String compareBill(DynamicObject bill, Map<String, Object> billJsonObject, String tenantId) {
        String name = bill.getDynamicObjectType().getDisplayName().getLocaleValue();
        for (Map.Entry<String, String> field : getCompareFields().entrySet()) {
            String key = field.getKey();
            // Any key other than asstact is read with getBigDecimal, so every other compare field
            // must be numeric.
            Object local = ASSTACT.equals(key) ? bill.getString("asstact.number") : bill.getBigDecimal(key);
            if (!same(key, local, billJsonObject.get(key))) {
                return message(name, bill.getString("billno"), field.getValue(), tenantId);
            }
        }
        return null;
    }

    @Override
    protected String compareBill(Row bill, Map<String, Object> billJsonObject, DataECCheckParam param, MainEntityType dt) {
        String name = dt.getDisplayName().getLocaleValue();
        for (Map.Entry<String, String> field : getCompareFields().entrySet()) {
            String key = field.getKey();
            // Fields the caller marked as not needing a check are skipped before any value is
            // read.
            if (param.getNoNeedCheckPropList().contains(key)) {
                continue;
            }
            Object local = ASSTACT.equals(key) ? bill.getString("asstact.number") : bill.getBigDecimal(key);
            if (!same(key, local, billJsonObject.get(key))) {
                return message(name, bill.getString("billno"), field.getValue(), param.getTenantId());
            }
        }
        return null;
    }

    @Override
    protected List<String> getSelector() {
        // Adds the compare fields to the base selector. asstact is selected as asstact.number, so
        // the Row overload can read it with getString.
        List<String> selector = super.getSelector();
        for (String key : getCompareFields().keySet()) {
            selector.add(ASSTACT.equals(key) ? "asstact.number" : key);
        }
        return selector;
    }

    private boolean same(String key, Object local, Object remote) {
        if (ASSTACT.equals(key)) {
            // 往来户按编码比对，对方返回对象时取其编码
            Object remoteNumber = remote instanceof Map ? ((Map<?, ?>) remote).get("number") : remote;
            return Objects.equals(local, remoteNumber == null ? null : String.valueOf(remoteNumber));
        }
        BigDecimal localAmt = local == null ? BigDecimal.ZERO : (BigDecimal) local;
        // A missing or empty remote value counts as zero. Non-numeric text makes new BigDecimal
        // throw NumberFormatException.
        BigDecimal remoteAmt = remote == null || "".equals(remote) ? BigDecimal.ZERO : new BigDecimal(remote.toString());
        // compareTo ignores scale, so local 100.00 and remote "100" are equal, and a null local
        // matches an empty remote.
        return localAmt.compareTo(remoteAmt) == 0;
    }

    private String message(String name, String billno, String fieldName, String tenantId) {
        // %3$s appears twice because the same field label names both the local value and the
        // tenant's value.
        return String.format(ResManager.loadKDString("%1$s（编号：%2$s）的“%3$s”与租户“%4$s”的“%3$s”不一致，请检查。",
                "AbstractCtBillAmountECCheckService_0", "fi-arapcommon"), name, billno, fieldName, tenantId);
    }
}
