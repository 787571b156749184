/*
 * The template of the business write-off: estimated bills (ap_busbill, ar_busbill) written off by
 * finance bills (ap_finapbill, ar_finarbill). busWoff sets up the run (initBusWoffParam), drops the
 * finance bills already written off (idempotentValidator) and then, in one "buswoff" transaction,
 * locks the finance bills, reads their ordered rows, asks getQFilterByAppParameters which
 * organizations take part, and per organization: derives the source estimated bills
 * (getSrcBusQFilter, getBusIdSet), locks them, reads their ordered rows and matches the two sides
 * (match). Rows match when their match fields (initMatchSelector, position by position) and their
 * other match fields (getOtherMatchField, finance field -> estimated field) are equal; within a
 * match, matchAmt pairs the rows and dealWoffRecord takes from each pair what is still open on both:
 * the smaller quantity, or the smaller amount when the bill is based on amount. batchBusWoff then
 * makes one write-off bill per finance bill and source estimated bill (an adjusting estimated bill,
 * isadjust, srcfinbillid = the finance bill, its rows negating the quantity and amounts written off
 * and the finance amount booked against them (e_invoicednotaxamt), e_srcentryid = the source row,
 * e_srcfinentryid = the finance row),
 * lowers what is still open on the source rows (e_unwoff*) and raises what is invoiced there, and
 * raises what is written off on the finance rows (their verified quantity and amount). The locks go when the transaction ends. unBusWoff undoes it:
 * prepareDelWoff rebuilds the records from the write-off bills, each with its finance row, matches them
 * to the reloaded rows (woffMatch) and writes everything back with the signs turned, and the
 * write-off bills are deleted.
 */
package kd.fi.arapcommon.service.buswoff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.model.BusBillModel;
import kd.fi.arapcommon.model.FinBillModel;
import kd.fi.arapcommon.service.bus.WoffHelper;
import kd.fi.arapcommon.service.bus.WoffModeEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.TransactionUtils;

public abstract class AbstractBusWoffService {

    protected static final Log logger = LogFactory.getLog(AbstractBusWoffService.class);

    protected FinBillModel finModel;
    protected BusWoffBillModel busModel;
    protected BusWoffParam busWoffParam;

    /**
     * The field keys of the estimated bills as the write-off reads them; the AR bill keeps its
     * price-tax total in e_recamount, the AP bill in e_pricetaxtotal.
     */
    protected static class BusWoffBillModel extends BusBillModel {
        public String HEAD_SRCFINBILLID = "srcfinbillid";
        public String E_INVOICEDONOTAXAMT = "e_invoicednotaxamt";
        public String E_UNWOFFQTY = "e_unwoffqty";
        public String E_UNWOFFAMT = "e_unwoffamt";
        public String E_UNWOFFNOTAXAMT = "e_unwoffnotaxamt";
        public String E_SRCFINENTRYID = "e_srcfinentryid";

        public BusWoffBillModel(String entityKey) {
            super(entityKey);
            HEAD_BOOKDATE = "bookdate";
            HEAD_ASSTACTTYPE = "asstacttype";
            HEAD_ASSTACT = "asstact";
            HEAD_BILLSRCTYPE = "billsrctype";
            HEAD_ISADJUST = "isadjust";
            HEAD_AMOUNT = "amount";
            HEAD_PRICETAXTOTAL = "ar_busbill".equals(entityKey) ? "recamount" : "pricetaxtotal";
            E_ISPRESENT = "e_ispresent";
            E_LINETYPE = "e_linetype";
            E_MATERIAL = "e_material";
            E_MEASUREUNIT = "e_measureunit";
            E_EXPENSEITEM = "e_expenseitem";
            E_QUANTITY = "e_quantity";
            E_AMOUNT = "e_amount";
            E_TAX = "e_tax";
            E_PRICETAXTOTAL = "ar_busbill".equals(entityKey) ? "e_recamount" : "e_pricetaxtotal";
            E_INVOICEDQTY = "e_invoicedqty";
            E_COREBILLID = "e_corebillid";
            E_COREBILLENTRYID = "e_corebillentryid";
        }
    }

    // ==================== set-up ====================

    /** Sets busWoffParam (and the models) for a run over these finance bills: see initParam. */
    protected abstract void initBusWoffParam(Set<Long> billIds);

    protected void initParam(String finEntity, String busEntity, WoffModeEnum woffMode, Set<Long> finIds) {
        busWoffParam = new BusWoffParam(finEntity, busEntity, woffMode, finIds);
        finModel = (FinBillModel) BillModelFactory.getModel(finEntity);
        busModel = new BusWoffBillModel(busEntity);
    }

    /** A finance bill that already has write-off bills is not written off again. */
    protected void idempotentValidator() {
        Set<Long> done = new HashSet<>(8);
        QFilter filter = new QFilter(busModel.HEAD_SRCFINBILLID, "in", busWoffParam.getFinIds())
                .and(busModel.HEAD_ISADJUST, "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query(busWoffParam.getBusEntity(), busModel.HEAD_SRCFINBILLID, new QFilter[]{filter})) {
            done.add(row.getLong(busModel.HEAD_SRCFINBILLID));
        }
        if (!done.isEmpty()) {
            logger.info("----------BusWoffService finance bills already written off: " + done);
            busWoffParam.getFinIds().removeAll(done);
        }
    }

    protected int getBusWoffBatchSize() {
        String size = StdConfig.get("busWoffBatchSize");
        return ObjectUtils.isEmpty(size) ? 1000 : Integer.parseInt(size);
    }

    /** Which organizations take part, each with a filter on its estimated bills; by default all, unfiltered. */
    protected Map<Long, QFilter> getQFilterByAppParameters(List<Long> orgIds) {
        Map<Long, QFilter> filters = new LinkedHashMap<>(2);
        for (Long orgId : orgIds) {
            filters.put(orgId, null);
        }
        return filters;
    }

    // ==================== match fields and selectors ====================

    protected void initMatchSelector(List<String> finMatchFields, List<String> busMatchFields) {
        initFinMatchSelector(finMatchFields);
        initBusMatchSelector(busMatchFields);
    }

    protected abstract void initFinMatchSelector(List<String> finMatchFields);

    protected abstract void initBusMatchSelector(List<String> busMatchFields);

    /** Further finance field -> estimated field pairs that must be equal: those of the write-off extension plug-ins. */
    protected Map<String, String> getOtherMatchField() {
        return BizExtendHelper.moreMatchField(busWoffParam.getWoffMode().getValue(), busWoffParam.getFinEntity());
    }

    protected List<String> getFinSelector(List<String> finMatchFields) {
        List<String> selector = new ArrayList<>(16);
        selector.add(finModel.HEAD_PK);
        selector.add(finModel.HEAD_BILLNO);
        selector.add(finModel.HEAD_ORG);
        selector.add(finModel.HEAD_BOOKDATE);
        selector.add(finModel.HEAD_ASSTACTTYPE);
        selector.add("payproperty.isbasedonamt");
        selector.add("currency.amtprecision");
        selector.add(finModel.ENTRY_PK);
        selector.add(finModel.ENTRY + "." + finModel.E_QUANTITY);
        selector.add(finModel.ENTRY + "." + finModel.E_AMOUNT);
        selector.add(finModel.ENTRY + "." + finModel.E_VERIFIEDQTY);
        selector.add(finModel.ENTRY + "." + finModel.E_VERIFIEDAMT);
        selector.add(finModel.ENTRY + "." + finModel.E_SOURCEBILLENTRYID);
        selector.add(finModel.ENTRY + "." + finModel.E_LINETYPE);
        selector.addAll(finMatchFields);
        selector.addAll(getOtherMatchField().keySet());
        return selector;
    }

    protected List<String> getBusSelector(List<String> matchFields) {
        List<String> selector = new ArrayList<>(16);
        selector.add(busModel.HEAD_PK);
        selector.add(busModel.HEAD_BILLNO);
        selector.add(busModel.HEAD_ORG);
        selector.add(busModel.HEAD_BOOKDATE);
        selector.add("billtype.number");
        selector.add("payproperty.isbasedonamt");
        selector.add("currency.amtprecision");
        selector.add(busModel.ENTRY + ".id");
        selector.add(busModel.ENTRY + "." + busModel.E_QUANTITY);
        selector.add(busModel.ENTRY + "." + busModel.E_AMOUNT);
        selector.add(busModel.ENTRY + "." + busModel.E_UNWOFFQTY);
        selector.add(busModel.ENTRY + "." + busModel.E_UNWOFFAMT);
        selector.add(busModel.ENTRY + "." + busModel.E_UNWOFFNOTAXAMT);
        selector.add(busModel.ENTRY + "." + busModel.E_SOURCEBILLENTRYID);
        selector.add(busModel.ENTRY + "." + busModel.E_LINETYPE);
        selector.add(busModel.ENTRY + "." + busModel.E_EXPENSEITEM);
        selector.addAll(matchFields);
        selector.addAll(getOtherMatchField().values());
        return selector;
    }

    /** Rows are ordered by their match fields, then by book date and bill. */
    protected List<String> getOrderByField(List<String> matchFields) {
        List<String> orderBy = new ArrayList<>(matchFields);
        orderBy.add("bookdate");
        orderBy.add("id");
        return orderBy;
    }

    protected QFilter getFinQFilter() {
        return new QFilter(finModel.HEAD_PK, "in", busWoffParam.getFinIds());
    }

    /**
     * The finance rows of the run, ordered; null when there are none. When the counterparty is
     * matched, a counterparty of the other side's type (a supplier on a receivable, a customer on a
     * payable) is taken in its latest version, as the estimated bills carry it.
     */
    protected DataSet getFinDataSet(List<String> finMatchFields) {
        List<String> selector = new ArrayList<>(new LinkedHashSet<>(getFinSelector(finMatchFields)));
        DataSet dataSet = query(busWoffParam.getFinEntity(), selector, getFinQFilter());
        if (dataSet == null) {
            return null;
        }
        if (finMatchFields.contains(finModel.HEAD_ASSTACT)) {
            String asstacttype = "ar_finarbill".equals(busWoffParam.getFinEntity()) ? "bd_supplier" : "bd_customer";
            Set<Long> asstactIds = new HashSet<>(2);
            for (Row row : dataSet.copy()) {
                if (asstacttype.equals(row.getString(finModel.HEAD_ASSTACTTYPE))) {
                    asstactIds.add(row.getLong(finModel.HEAD_ASSTACT));
                }
            }
            dataSet = dealAsstactDataSet(asstacttype, asstactIds, dataSet, selector);
        }
        return dataSet.orderBy(getOrderByField(finMatchFields).toArray(new String[0]));
    }

    /** The estimated bills a write-off may reverse: audited ones that are no write-off bills themselves. */
    protected QFilter getSrcBusQFilter(DataSet finDataSet) {
        return new QFilter(busModel.HEAD_BILLSTATUS, "=", "C").and(busModel.HEAD_ISADJUST, "!=", Boolean.TRUE);
    }

    protected Set<Long> getBusIdSet(QFilter srcBusQFilter) {
        Set<Long> ids = new LinkedHashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query(busWoffParam.getBusEntity(), busModel.HEAD_PK, new QFilter[]{srcBusQFilter})) {
            ids.add(row.getLong(busModel.HEAD_PK));
        }
        return ids;
    }

    /** The rows of these estimated bills, ordered; null when there are none. */
    protected DataSet getBusDataSet(Set<Long> srcBusIdSet, List<String> matchFields) {
        DataSet dataSet = query(busWoffParam.getBusEntity(), getBusSelector(matchFields), new QFilter(busModel.HEAD_PK, "in", srcBusIdSet));
        return dataSet == null ? null : dataSet.orderBy(getOrderByField(matchFields).toArray(new String[0]));
    }

    private static DataSet query(String entity, List<String> selector, QFilter filter) {
        DataSet dataSet = QueryServiceHelper.queryDataSet("query4BusWoff", entity, String.join(",", new LinkedHashSet<>(selector)), new QFilter[]{filter}, "");
        if (!dataSet.hasNext()) {
            dataSet.close();
            return null;
        }
        return dataSet;
    }

    protected DataSet dealAsstactDataSet(String asstacttype, Set<Long> asstactIdSet, DataSet dataSet, List<String> selector) {
        return BusWoffHelper.dealAsstactDataSet(asstacttype, asstactIdSet, dataSet, selector);
    }

    // ==================== the write-off ====================

    public BusWoffResult busAssignWoff(Set<Long> finIds, Map<Long, BFRowId> sourceBusBFRowMap) {
        return busWoff(finIds);
    }

    public BusWoffResult busWoff(Set<Long> finIds) {
        BusWoffResult result = new BusWoffResult();
        if (ObjectUtils.isEmpty(finIds)) {
            return result;
        }
        initBusWoffParam(finIds);
        idempotentValidator();
        if (busWoffParam.getFinIds().isEmpty()) {
            return result;
        }
        TransactionUtils.runInTransaction("buswoff", txHandle -> {
            logger.info("----------BusWoffService " + this.getClass().getSimpleName() + " start----------");
            ConcurrencyCtrlUtil.addCtrlInTX(busWoffParam.getFinEntity(), "woff", busWoffParam.getFinIds());
            List<String> finMatchFields = new ArrayList<>(2);
            List<String> busMatchFields = new ArrayList<>(2);
            initMatchSelector(finMatchFields, busMatchFields);
            DataSet finDataSet = getFinDataSet(finMatchFields);
            if (finDataSet == null) {
                return;
            }
            try {
                List<Long> orgIds = new ArrayList<>(2);
                DataSet orgIdDataSet = finDataSet.copy();
                try {
                    for (Row row : orgIdDataSet) {
                        Long orgId = row.getLong(finModel.HEAD_ORG);
                        if (!orgIds.contains(orgId)) {
                            orgIds.add(orgId);
                        }
                    }
                } finally {
                    orgIdDataSet.close();
                }
                Map<Long, QFilter> filterByOrgId = getQFilterByAppParameters(orgIds);
                if (ObjectUtils.isEmpty(filterByOrgId)) {
                    return;
                }
                for (Map.Entry<Long, QFilter> orgFilter : filterByOrgId.entrySet()) {
                    DataSet orgFinDataSet = finDataSet.copy().filter(finModel.HEAD_ORG + " = " + orgFilter.getKey());
                    try {
                        if (!orgFinDataSet.hasNext()) {
                            continue;
                        }
                        DataSet srcFinDataSet = orgFinDataSet.copy();
                        QFilter busQFilter;
                        try {
                            busQFilter = getSrcBusQFilter(srcFinDataSet);
                        } finally {
                            srcFinDataSet.close();
                        }
                        if (busQFilter == null) {
                            busQFilter = WoffHelper.NEVER_TRUE_FILTER;
                        }
                        QFilter srcBusQFilter = new QFilter(busModel.HEAD_ORG, "=", orgFilter.getKey()).and(busQFilter).and(orgFilter.getValue());
                        Set<Long> srcBusIdSet = getBusIdSet(srcBusQFilter);
                        if (srcBusIdSet.isEmpty()) {
                            continue;
                        }
                        ConcurrencyCtrlUtil.addCtrlInTX(busWoffParam.getBusEntity(), "woff", srcBusIdSet);
                        DataSet busDataSet = getBusDataSet(srcBusIdSet, busMatchFields);
                        if (busDataSet == null) {
                            continue;
                        }
                        try {
                            matchAndWoff(result, orgFinDataSet, finMatchFields, busDataSet, busMatchFields);
                        } finally {
                            busDataSet.close();
                        }
                    } finally {
                        orgFinDataSet.close();
                    }
                }
            } finally {
                finDataSet.close();
            }
        });
        return result;
    }

    /** Matches the rows of one organization (match), writes the records off and gathers the ids into the result. */
    protected void matchAndWoff(BusWoffResult result, DataSet finDataSet, List<String> finMatchFields, DataSet busDataSet, List<String> busMatchFields) {
        List<BusWoffRecordVO> woffRecordListV0 = match(finDataSet, finMatchFields, busDataSet, busMatchFields);
        List<Object> woffBillIds = batchBusWoff(woffRecordListV0);
        // The result gathers ids from every organization; the written-off bill ids come
        // from batchBusWoff, and the pairs come from the match records.
        for (BusWoffRecordVO vo : woffRecordListV0) {
            result.getFinBillIds().add(vo.getFinId());
            result.getSrcBusBillIds().add(vo.getSrcBusId());
        }
        result.getWoffBillIds().addAll(woffBillIds);
    }

    /** Groups both sides by their match values and pairs the rows of each group (matchAmt). */
    protected List<BusWoffRecordVO> match(DataSet finDataSet, List<String> finMatchFields, DataSet busDataSet, List<String> busMatchFields) {
        Map<String, String> other = new TreeMap<>(getOtherMatchField());
        Map<List<Object>, List<Row>> busGroups = new LinkedHashMap<>(8);
        for (Row row : busDataSet) {
            busGroups.computeIfAbsent(matchKey(row, busMatchFields, other.values()), k -> new ArrayList<>()).add(row);
        }
        Map<List<Object>, List<Row>> finGroups = new LinkedHashMap<>(8);
        for (Row row : finDataSet) {
            finGroups.computeIfAbsent(matchKey(row, finMatchFields, other.keySet()), k -> new ArrayList<>()).add(row);
        }
        List<BusWoffRecordVO> records = new ArrayList<>(8);
        for (Map.Entry<List<Object>, List<Row>> finGroup : finGroups.entrySet()) {
            List<Row> busRows = busGroups.get(finGroup.getKey());
            if (busRows != null) {
                records.addAll(matchAmt(finGroup.getValue(), busRows));
            }
        }
        return records;
    }

    /** Pairs the rows of one group in order, each finance row taking from the estimated rows what is still open. */
    protected List<BusWoffRecordVO> matchAmt(List<Row> finRows, List<Row> busRows) {
        List<BusWoffRecordVO> records = new ArrayList<>(8);
        Map<Long, BusWoffRecordVO> finEnable = new HashMap<>(8);
        Map<Long, BusWoffRecordVO> busEnable = new HashMap<>(8);
        for (Row finRow : finRows) {
            for (Row busRow : busRows) {
                BusWoffRecordVO vo = dealWoffRecord(finEnable, finRow, busEnable, busRow);
                if (vo != null) {
                    records.add(vo);
                }
            }
        }
        return records;
    }

    private static List<Object> matchKey(Row row, List<String> matchFields, Iterable<String> otherFields) {
        List<Object> key = new ArrayList<>(8);
        for (String field : matchFields) {
            key.add(normalize(row.get(field)));
        }
        for (String field : otherFields) {
            key.add(normalize(row.get(field)));
        }
        return key;
    }

    private static Object normalize(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros();
        }
        return value instanceof String && ((String) value).isEmpty() ? null : value;
    }

    /**
     * One record from a finance row and an estimated row: the smaller of what is still open on both
     * (by amount without tax when the estimated bill is based on amount, else by quantity; two rows of
     * zero amount write off the quantity), null when nothing is open or the signs differ. The maps
     * keep what is still open per entry id across the pairs of one match.
     */
    protected BusWoffRecordVO dealWoffRecord(Map<Long, BusWoffRecordVO> finEnableInvoiceListVO, Row finRow,
                                             Map<Long, BusWoffRecordVO> busEnableWoffRecordListVO, Row busRow) {
        Long finEntryId = finRow.getLong(finModel.ENTRY_PK);
        Long busEntryId = busRow.getLong(busModel.ENTRY + ".id");
        BusWoffRecordVO finVO = finEnableInvoiceListVO.computeIfAbsent(finEntryId, k -> new BusWoffRecordVO(
                num(finRow, finModel.ENTRY + "." + finModel.E_QUANTITY).subtract(num(finRow, finModel.ENTRY + "." + finModel.E_VERIFIEDQTY)),
                num(finRow, finModel.ENTRY + "." + finModel.E_AMOUNT).subtract(num(finRow, finModel.ENTRY + "." + finModel.E_VERIFIEDAMT)),
                BigDecimal.ZERO));
        BusWoffRecordVO busVO = busEnableWoffRecordListVO.computeIfAbsent(busEntryId, k -> new BusWoffRecordVO(
                num(busRow, busModel.ENTRY + "." + busModel.E_UNWOFFQTY),
                num(busRow, busModel.ENTRY + "." + busModel.E_UNWOFFNOTAXAMT),
                num(busRow, busModel.ENTRY + "." + busModel.E_UNWOFFAMT)));
        boolean basedOnAmt = Boolean.TRUE.equals(busRow.getBoolean("payproperty.isbasedonamt"));
        int scale = precision(busRow);
        BigDecimal qty;
        BigDecimal amt;
        BigDecimal taxAmt;
        if (basedOnAmt && finVO.getAmt().signum() == 0 && busVO.getAmt().signum() == 0) {
            qty = smaller(finVO.getQty(), busVO.getQty());
            amt = BigDecimal.ZERO;
            taxAmt = BigDecimal.ZERO;
            if (qty.signum() == 0) {
                return null;
            }
        } else if (basedOnAmt) {
            amt = smaller(finVO.getAmt(), busVO.getAmt());
            if (amt.signum() == 0) {
                return null;
            }
            boolean all = amt.compareTo(busVO.getAmt()) == 0;
            qty = all ? busVO.getQty() : share(busVO.getQty(), amt, busVO.getAmt(), 10);
            taxAmt = all ? busVO.getTaxAmt() : share(busVO.getTaxAmt(), amt, busVO.getAmt(), scale);
        } else {
            qty = smaller(finVO.getQty(), busVO.getQty());
            if (qty.signum() == 0) {
                return null;
            }
            boolean all = qty.compareTo(busVO.getQty()) == 0;
            amt = all ? busVO.getAmt() : share(busVO.getAmt(), qty, busVO.getQty(), scale);
            taxAmt = all ? busVO.getTaxAmt() : share(busVO.getTaxAmt(), qty, busVO.getQty(), scale);
        }
        BusWoffRecordVO record = new BusWoffRecordVO(qty, amt, taxAmt);
        record.setFinId(finRow.getLong(finModel.HEAD_PK));
        record.setFinEntryId(finEntryId);
        record.setSrcBusId(busRow.getLong(busModel.HEAD_PK));
        record.setSrcBusEntryId(busEntryId);
        busVO.setQty(busVO.getQty().subtract(qty));
        busVO.setAmt(busVO.getAmt().subtract(amt));
        busVO.setTaxAmt(busVO.getTaxAmt().subtract(taxAmt));
        dealFinInvoice(finRow, finVO, record);
        return record;
    }

    /** Books the record against the finance row: its amount there, and what stays open on that row. */
    protected void dealFinInvoice(Row finRow, BusWoffRecordVO finEnableInvoiceVO, BusWoffRecordVO busWoffRecordVO) {
        BusWoffHelper.calculatorFinInvoice(finModel, finRow, finEnableInvoiceVO, busWoffRecordVO);
    }

    static BigDecimal num(Row row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    static int precision(Row row) {
        Integer scale = row.getInteger("currency.amtprecision");
        return scale == null || scale == 0 ? 2 : scale;
    }

    /** The one of two same-signed values nearer to zero; zero when the signs differ. */
    private static BigDecimal smaller(BigDecimal a, BigDecimal b) {
        if (a.signum() * b.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        return a.abs().compareTo(b.abs()) <= 0 ? a : b;
    }

    static BigDecimal share(BigDecimal whole, BigDecimal part, BigDecimal of, int scale) {
        return of.signum() == 0 ? BigDecimal.ZERO : whole.multiply(part).divide(of, scale, RoundingMode.HALF_UP);
    }

    /**
     * Makes the write-off bills of the records (one per finance bill and source estimated bill) and
     * writes the records back onto the source estimated rows and the finance rows; gives the new
     * bills' ids.
     */
    protected List<Object> batchBusWoff(List<BusWoffRecordVO> woffRecordListVO) {
        List<Object> woffBillIds = new ArrayList<>(2);
        if (ObjectUtils.isEmpty(woffRecordListVO)) {
            return woffBillIds;
        }
        Map<List<Long>, List<BusWoffRecordVO>> byBills = new LinkedHashMap<>(4);
        Set<Long> srcBusIdSet = new LinkedHashSet<>(4);
        Set<Long> finIdSet = new LinkedHashSet<>(4);
        for (BusWoffRecordVO vo : woffRecordListVO) {
            byBills.computeIfAbsent(Arrays.asList(vo.getFinId(), vo.getSrcBusId()), k -> new ArrayList<>()).add(vo);
            srcBusIdSet.add(vo.getSrcBusId());
            finIdSet.add(vo.getFinId());
        }
        String e = busModel.ENTRY + ".";
        Map<Object, DynamicObject> srcBills = loadById(busWoffParam.getBusEntity(), String.join(",", busModel.HEAD_PK, busModel.HEAD_BILLNO,
                busModel.HEAD_ORG, busModel.HEAD_CURRENCY, busModel.HEAD_ASSTACTTYPE, busModel.HEAD_ASSTACT, "payproperty", "billtype",
                busModel.HEAD_EXCHANGERATE, e + "id", e + busModel.E_MATERIAL, e + busModel.E_MEASUREUNIT, e + busModel.E_EXPENSEITEM, e + "e_taxrate"), srcBusIdSet);
        Map<Object, DynamicObject> finBills = loadById(busWoffParam.getFinEntity(), String.join(",", finModel.HEAD_PK, finModel.HEAD_BILLNO,
                finModel.HEAD_BOOKDATE), finIdSet);
        List<DynamicObject> woffBills = new ArrayList<>(byBills.size());
        for (Map.Entry<List<Long>, List<BusWoffRecordVO>> bills : byBills.entrySet()) {
            DynamicObject finBill = finBills.get(bills.getKey().get(0));
            DynamicObject srcBill = srcBills.get(bills.getKey().get(1));
            woffBills.add(newWoffBill(finBill, srcBill, bills.getValue()));
        }
        SaveServiceHelper.save(woffBills.toArray(new DynamicObject[0]));
        for (DynamicObject woffBill : woffBills) {
            woffBillIds.add(woffBill.getPkValue());
        }
        writeBackSrcBusEntry(srcBusIdSet, woffRecordListVO);
        writeBackFinEntry(woffRecordListVO);
        return woffBillIds;
    }

    private DynamicObject newWoffBill(DynamicObject finBill, DynamicObject srcBill, List<BusWoffRecordVO> records) {
        DynamicObject woffBill = BusinessDataServiceHelper.newDynamicObject(busWoffParam.getBusEntity());
        for (String field : new String[]{busModel.HEAD_ORG, busModel.HEAD_CURRENCY, busModel.HEAD_ASSTACTTYPE, busModel.HEAD_ASSTACT,
                "payproperty", "billtype", busModel.HEAD_EXCHANGERATE}) {
            copy(srcBill, woffBill, field);
        }
        woffBill.set(busModel.HEAD_BILLNO, srcBill.getString(busModel.HEAD_BILLNO) + "-" + finBill.getString(finModel.HEAD_BILLNO));
        woffBill.set(busModel.HEAD_BILLSTATUS, "C");
        woffBill.set(busModel.HEAD_ISADJUST, Boolean.TRUE);
        woffBill.set(busModel.HEAD_BOOKDATE, finBill.get(finModel.HEAD_BOOKDATE));
        woffBill.set(busModel.HEAD_SRCFINBILLID, finBill.getPkValue());
        woffBill.set("sourcebillid", srcBill.getPkValue());
        woffBill.set("sourcebillno", srcBill.getString(busModel.HEAD_BILLNO));
        Map<Object, DynamicObject> srcEntries = new HashMap<>(8);
        for (DynamicObject srcEntry : srcBill.getDynamicObjectCollection(busModel.ENTRY)) {
            srcEntries.put(srcEntry.getPkValue(), srcEntry);
        }
        DynamicObjectCollection entries = woffBill.getDynamicObjectCollection(busModel.ENTRY);
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        for (BusWoffRecordVO vo : records) {
            DynamicObject srcEntry = srcEntries.get(vo.getSrcBusEntryId());
            DynamicObject entry = entries.addNew();
            for (String field : new String[]{busModel.E_MATERIAL, busModel.E_MEASUREUNIT, busModel.E_EXPENSEITEM, "e_taxrate"}) {
                copy(srcEntry, entry, field);
            }
            entry.set(busModel.E_SOURCEBILLID, srcBill.getPkValue());
            entry.set(busModel.E_SOURCEBILLENTRYID, vo.getSrcBusEntryId());
            entry.set(busModel.E_SRCFINENTRYID, vo.getFinEntryId());
            entry.set(busModel.E_QUANTITY, vo.getQty().negate());
            entry.set(busModel.E_AMOUNT, vo.getAmt().negate());
            entry.set(busModel.E_PRICETAXTOTAL, vo.getTaxAmt().negate());
            entry.set(busModel.E_TAX, vo.getAmt().subtract(vo.getTaxAmt()));
            entry.set(busModel.E_INVOICEDONOTAXAMT, vo.getFinAmt().negate());
            amount = amount.add(vo.getAmt());
            priceTaxTotal = priceTaxTotal.add(vo.getTaxAmt());
        }
        woffBill.set(busModel.HEAD_AMOUNT, amount.negate());
        woffBill.set(busModel.HEAD_PRICETAXTOTAL, priceTaxTotal.negate());
        return woffBill;
    }

    private static void copy(DynamicObject from, DynamicObject to, String field) {
        Object value = from.get(field);
        if (value != null) {
            to.set(field, value);
        }
    }

    private static Map<Object, DynamicObject> loadById(String entity, String selector, Set<Long> ids) {
        Map<Object, DynamicObject> bills = new HashMap<>(ids.size());
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, selector, new QFilter[]{new QFilter("id", "in", ids)})) {
            bills.put(bill.getPkValue(), bill);
        }
        return bills;
    }

    /** Writes the records onto the source estimated rows. */
    protected void writeBackSrcBusEntry(Set<Long> srcBusIdSet, List<BusWoffRecordVO> woffRecordListVO) {
        BusWoffHelper.writeBackSrcBusEntry(busWoffParam.getBusEntity(), srcBusIdSet, woffRecordListVO, getBusWoffBatchSize());
    }

    /** Writes the records onto the finance rows: their written-off (verified) quantity and amount go up. */
    private void writeBackFinEntry(List<BusWoffRecordVO> woffRecordListVO) {
        Map<Long, List<BusWoffRecordVO>> byEntry = new HashMap<>(8);
        Set<Long> finIds = new HashSet<>(4);
        for (BusWoffRecordVO vo : woffRecordListVO) {
            if (vo.getFinEntryId() != null) {
                byEntry.computeIfAbsent(vo.getFinEntryId(), k -> new ArrayList<>()).add(vo);
                finIds.add(vo.getFinId());
            }
        }
        if (finIds.isEmpty()) {
            return;
        }
        String selector = String.join(",", finModel.HEAD_PK, finModel.ENTRY_PK, finModel.ENTRY + "." + finModel.E_VERIFIEDQTY,
                finModel.ENTRY + "." + finModel.E_VERIFIEDAMT);
        DynamicObject[] finBills = BusinessDataServiceHelper.load(busWoffParam.getFinEntity(), selector, new QFilter[]{new QFilter("id", "in", finIds)});
        for (DynamicObject finBill : finBills) {
            for (DynamicObject entry : finBill.getDynamicObjectCollection(finModel.ENTRY)) {
                for (BusWoffRecordVO vo : byEntry.getOrDefault(entry.getLong("id"), new ArrayList<>())) {
                    BusWoffHelper.add(entry, finModel.E_VERIFIEDQTY, vo.getQty());
                    BusWoffHelper.add(entry, finModel.E_VERIFIEDAMT, vo.getFinAmt());
                }
            }
        }
        SaveServiceHelper.save(finBills);
    }

    // ==================== undoing it ====================

    /** Undoes the write-offs of these finance bills: writes them back and deletes their write-off bills. */
    public BusWoffResult unBusWoff(Set<Long> finIds) {
        BusWoffResult result = new BusWoffResult();
        if (ObjectUtils.isEmpty(finIds)) {
            return result;
        }
        initBusWoffParam(finIds);
        result.getFinBillIds().addAll(finIds);
        TransactionUtils.runInTransaction("buswoff", txHandle -> {
            ConcurrencyCtrlUtil.addCtrlInTX(busWoffParam.getFinEntity(), "woff", busWoffParam.getFinIds());
            Object[] delWoffIds = prepareDelWoff(result);
            if (!ObjectUtils.isEmpty(delWoffIds)) {
                DeleteServiceHelper.delete(busWoffParam.getBusEntity(), delWoffIds);
                result.getWoffBillIds().addAll(Arrays.asList(delWoffIds));
            }
        });
        return result;
    }

    /** Writes back the write-offs of the result's finance bills and gives the write-off bills to delete. */
    protected Object[] prepareDelWoff(BusWoffResult result) {
        Set<Long> delWoffIds = new HashSet<>(8);
        List<BusWoffRecordVO> woffRecordListVO = getWoffRecordVO(result, delWoffIds);
        if (woffRecordListVO.isEmpty()) {
            return null;
        }
        Set<Long> srcBusIdSet = new HashSet<>(8);
        for (BusWoffRecordVO vo : woffRecordListVO) {
            srcBusIdSet.add(vo.getSrcBusId());
        }
        ConcurrencyCtrlUtil.addCtrlInTX(busWoffParam.getBusEntity(), "woff", srcBusIdSet);
        List<String> finMatchFields = new ArrayList<>(2);
        List<String> busMatchFields = new ArrayList<>(2);
        initMatchSelector(finMatchFields, busMatchFields);
        DataSet srcBusDataSet = getBusDataSet(srcBusIdSet, busMatchFields);
        DataSet finDataSet = getFinDataSet(finMatchFields);
        if (srcBusDataSet != null && finDataSet != null) {
            woffMatch(finDataSet, finMatchFields, srcBusDataSet, busMatchFields, woffRecordListVO, true, true);
        }
        return delWoffIds.toArray();
    }

    /**
     * The records of the write-off bills of the result's finance bills (quantity and amounts as
     * written off, and the finance row they were written off from); their ids go into delWoffIds,
     * their source estimated bills into the result.
     */
    protected List<BusWoffRecordVO> getWoffRecordVO(BusWoffResult result, Set<Long> delWoffIds) {
        List<BusWoffRecordVO> records = new ArrayList<>(8);
        String entry = busModel.ENTRY + ".";
        String selector = String.join(",", busModel.HEAD_PK, busModel.HEAD_SRCFINBILLID, entry + busModel.E_SOURCEBILLID,
                entry + busModel.E_SOURCEBILLENTRYID, entry + busModel.E_QUANTITY, entry + busModel.E_AMOUNT,
                entry + busModel.E_PRICETAXTOTAL, entry + busModel.E_INVOICEDONOTAXAMT, entry + busModel.E_SRCFINENTRYID);
        QFilter filter = new QFilter(busModel.HEAD_SRCFINBILLID, "in", result.getFinBillIds()).and(busModel.HEAD_ISADJUST, "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query(busWoffParam.getBusEntity(), selector, new QFilter[]{filter})) {
            delWoffIds.add(row.getLong(busModel.HEAD_PK));
            BusWoffRecordVO vo = new BusWoffRecordVO(row.getBigDecimal(entry + busModel.E_QUANTITY).negate(),
                    row.getBigDecimal(entry + busModel.E_AMOUNT).negate(), row.getBigDecimal(entry + busModel.E_PRICETAXTOTAL).negate());
            vo.setFinAmt(row.getBigDecimal(entry + busModel.E_INVOICEDONOTAXAMT).negate());
            vo.setFinId(row.getLong(busModel.HEAD_SRCFINBILLID));
            vo.setSrcBusId(row.getLong(entry + busModel.E_SOURCEBILLID));
            result.getSrcBusBillIds().add(vo.getSrcBusId());
            vo.setSrcBusEntryId(row.getLong(entry + busModel.E_SOURCEBILLENTRYID));
            long finEntryId = row.getLong(entry + busModel.E_SRCFINENTRYID);
            vo.setFinEntryId(finEntryId == 0 ? null : finEntryId);
            records.add(vo);
        }
        return records;
    }

    /**
     * Gives each record its finance row (the one it was written off from; for a record that does not
     * name it, the first row of its finance bill with the match values of its source estimated row)
     * and, when writeBack, writes the records back; undo turns their signs first. A record whose
     * source row is gone is left out.
     */
    protected List<BusWoffRecordVO> woffMatch(DataSet finDataSet, List<String> finMatchFields, DataSet busDataSet, List<String> busMatchFields,
                                              List<BusWoffRecordVO> woffRecordListVO, boolean undo, boolean writeBack) {
        Map<String, String> other = new TreeMap<>(getOtherMatchField());
        Map<Long, List<Object>> busKeys = new HashMap<>(8);
        for (Row row : busDataSet) {
            busKeys.put(row.getLong(busModel.ENTRY + ".id"), matchKey(row, busMatchFields, other.values()));
        }
        List<Row> finRows = new ArrayList<>(8);
        for (Row row : finDataSet) {
            finRows.add(row);
        }
        List<BusWoffRecordVO> matched = new ArrayList<>(woffRecordListVO.size());
        Set<Long> srcBusIdSet = new HashSet<>(8);
        for (BusWoffRecordVO vo : woffRecordListVO) {
            List<Object> busKey = busKeys.get(vo.getSrcBusEntryId());
            if (busKey == null) {
                continue;
            }
            for (Row finRow : finRows) {
                if (vo.getFinEntryId() == null && vo.getFinId().equals(finRow.getLong(finModel.HEAD_PK))
                        && busKey.equals(matchKey(finRow, finMatchFields, other.keySet()))) {
                    vo.setFinEntryId(finRow.getLong(finModel.ENTRY_PK));
                }
            }
            matched.add(undo ? vo.negate() : vo);
            srcBusIdSet.add(vo.getSrcBusId());
        }
        if (writeBack && !matched.isEmpty()) {
            writeBackSrcBusEntry(srcBusIdSet, matched);
            writeBackFinEntry(matched);
        }
        return matched;
    }
}
