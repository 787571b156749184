/*
 * Settings of the business bill write-off. A parameter form's write-off condition that the user
 * has not set yet starts from its default, which the system config keeps under the condition
 * field's own key; null when none is configured.
 * The write-off's own steps that its services share: which organizations take part by their
 * app parameters, the latest version of a counterparty, a record's amount on the finance row,
 * and the write-back of records onto the source estimated rows.
 */
package kd.fi.arapcommon.service.buswoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPConditionHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.util.StdConfig;

public class BusWoffHelper {

    public static String getDefaultConditionValue(String conditionValKey) {
        return StdConfig.get(conditionValKey);
    }

    /**
     * The organizations whose app parameter modeKey is set to the option optionKey take part; each
     * one's filter keeps its estimated bills, and of them, when the option's condition
     * (conditionKey) is set, those that meet it.
     */
    public static Map<Long, QFilter> getQFilterByAppParameters(Boolean isAr, List<Long> orgIds, String modeKey, String optionKey,
                                                               String conditionKey, String busEntity) {
        Map<Long, QFilter> filters = new LinkedHashMap<>(2);
        for (Long orgId : orgIds) {
            if (filters.containsKey(orgId) || !optionKey.equals(String.valueOf(ArApHelper.getParameter(orgId, modeKey, isAr)))) {
                continue;
            }
            QFilter filter = new QFilter("org", "=", orgId);
            Object condition = ArApHelper.getParameter(orgId, conditionKey, isAr);
            if (!ObjectUtils.isEmpty(condition)) {
                List<Object> ids = new ArrayList<>(8);
                String selector = "id," + String.join(",", BOTPConditionHelper.getFormulaFieldsName(busEntity, condition.toString()));
                for (DynamicObject bill : BusinessDataServiceHelper.load(busEntity, selector, new QFilter[]{new QFilter("org", "=", orgId)})) {
                    if (BOTPConditionHelper.isMatch(bill, condition.toString(), false)) {
                        ids.add(bill.getPkValue());
                    }
                }
                filter.and("id", "in", ids);
            }
            filters.put(orgId, filter);
        }
        return filters;
    }

    /**
     * Rows whose counterparty is of this type get the latest version of it (the newest of the same
     * master data) in their asstact column, so that bills made before and after a change match.
     */
    public static DataSet dealAsstactDataSet(String asstacttype, Set<Long> asstactIdSet, DataSet dataSet, List<String> selector) {
        if (ObjectUtils.isEmpty(asstactIdSet)) {
            return dataSet;
        }
        Map<Object, Long> masterOf = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query(asstacttype, "id,masterid", new QFilter[]{new QFilter("id", "in", asstactIdSet)})) {
            if (row.get("masterid") != null && row.getLong("masterid") != 0L) {
                masterOf.put(row.getLong("id"), row.getLong("masterid"));
            }
        }
        if (masterOf.isEmpty()) {
            return dataSet;
        }
        Map<Long, Long> latest = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query(asstacttype, "id,masterid", new QFilter[]{new QFilter("masterid", "in", masterOf.values())})) {
            latest.merge(row.getLong("masterid"), row.getLong("id"), Math::max);
        }
        StringBuilder cases = new StringBuilder("case");
        for (Map.Entry<Object, Long> id : masterOf.entrySet()) {
            cases.append(" when asstacttype = '").append(asstacttype).append("' and asstact = ").append(id.getKey())
                    .append(" then ").append(latest.get(id.getValue()));
        }
        cases.append(" else asstact end as asstact");
        List<String> fields = new ArrayList<>(selector.size());
        for (String field : selector) {
            fields.add("asstact".equals(field) ? cases.toString() : field);
        }
        return dataSet.select(fields.toArray(new String[0]));
    }

    /**
     * The record's amount on the finance row: the amount written off when the bill is based on
     * amount, else the row's open amount for the quantity written off (all of it for the rest of the
     * row); what stays open on the row goes down by both.
     */
    public static void calculatorFinInvoice(BillModel finModel, Row finRow, BusWoffRecordVO finEnableInvoiceVO, BusWoffRecordVO busWoffRecordVO) {
        BigDecimal qty = busWoffRecordVO.getQty();
        BigDecimal finAmt;
        if (Boolean.TRUE.equals(finRow.getBoolean("payproperty.isbasedonamt"))) {
            finAmt = busWoffRecordVO.getAmt();
        } else if (qty.compareTo(finEnableInvoiceVO.getQty()) == 0) {
            finAmt = finEnableInvoiceVO.getAmt();
        } else {
            finAmt = AbstractBusWoffService.share(finEnableInvoiceVO.getAmt(), qty, finEnableInvoiceVO.getQty(), AbstractBusWoffService.precision(finRow));
        }
        busWoffRecordVO.setFinAmt(finAmt);
        finEnableInvoiceVO.setQty(finEnableInvoiceVO.getQty().subtract(qty));
        finEnableInvoiceVO.setAmt(finEnableInvoiceVO.getAmt().subtract(finAmt));
    }

    /**
     * Writes the records onto their source estimated rows, batchSize bills at a time: open quantity
     * and amounts (e_unwoff*) down, invoiced quantity and amount up, the row written off when
     * nothing is left open; the bill's open amounts are the sums of its rows. A record with its
     * signs turned undoes itself.
     */
    public static void writeBackSrcBusEntry(String busEntity, Set<Long> srcBusIdSet, List<BusWoffRecordVO> woffRecordListVO, int batchSize) {
        Map<Long, List<BusWoffRecordVO>> byEntry = new HashMap<>(8);
        for (BusWoffRecordVO vo : woffRecordListVO) {
            byEntry.computeIfAbsent(vo.getSrcBusEntryId(), k -> new ArrayList<>()).add(vo);
        }
        List<Long> ids = new ArrayList<>(srcBusIdSet);
        for (int i = 0; i < ids.size(); i += batchSize) {
            List<Long> batch = new ArrayList<>(ids.subList(i, Math.min(i + batchSize, ids.size())));
            DynamicObject[] bills = BusinessDataServiceHelper.load(busEntity, "id,unwoffamt,unwoffnotaxamt,entry.id,entry.e_unwoffqty,"
                    + "entry.e_unwoffamt,entry.e_unwoffnotaxamt,entry.e_invoicedqty,entry.e_invoicednotaxamt,entry.e_iswriteoff",
                    new QFilter[]{new QFilter("id", "in", batch)});
            for (DynamicObject bill : bills) {
                BigDecimal unwoffAmt = BigDecimal.ZERO;
                BigDecimal unwoffNoTaxAmt = BigDecimal.ZERO;
                for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                    for (BusWoffRecordVO vo : byEntry.getOrDefault(entry.getLong("id"), new ArrayList<>())) {
                        add(entry, "e_unwoffqty", vo.getQty().negate());
                        add(entry, "e_unwoffnotaxamt", vo.getAmt().negate());
                        add(entry, "e_unwoffamt", vo.getTaxAmt().negate());
                        add(entry, "e_invoicedqty", vo.getQty());
                        add(entry, "e_invoicednotaxamt", vo.getFinAmt());
                        entry.set("e_iswriteoff", entry.getBigDecimal("e_unwoffqty").signum() == 0
                                && entry.getBigDecimal("e_unwoffamt").signum() == 0);
                    }
                    unwoffAmt = unwoffAmt.add(value(entry, "e_unwoffamt"));
                    unwoffNoTaxAmt = unwoffNoTaxAmt.add(value(entry, "e_unwoffnotaxamt"));
                }
                bill.set("unwoffamt", unwoffAmt);
                bill.set("unwoffnotaxamt", unwoffNoTaxAmt);
            }
            SaveServiceHelper.save(bills);
        }
    }

    static void add(DynamicObject row, String field, BigDecimal value) {
        if (field != null) {
            row.set(field, value(row, field).add(value));
        }
    }

    private static BigDecimal value(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }
}
