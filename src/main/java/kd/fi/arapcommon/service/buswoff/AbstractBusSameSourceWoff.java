/*
 * Writes off estimated bills against finance bills whose entries point to the same source bill
 * entry. Finance rows and estimated bill rows are loaded with extra selector fields, and the
 * estimated bill query is limited to the finance rows' source entry ids. match then pairs rows
 * that share a source entry id and drops pairs that fail the basedata, fee-type or extension
 * checks. getOtherMatchField must run before match, because it fills extMatchFields, which the
 * extension check reads. Deleting write-offs locks the affected source estimated bills, reloads
 * both sides and matches them again.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.service.bus.WoffHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.util.StdConfig;

/**
 * Write-off of estimated bills against finance bills that share the same source bill entry.
 **/
public abstract class AbstractBusSameSourceWoff extends AbstractBusWoffService {

    private static final Log log = LogFactory.getLog(AbstractBusSameSourceWoff.class);
    /**
     * Extension match fields
     */
    private Map<String, String> extMatchFields;

    @Override
    public BusWoffResult busAssignWoff(Set<Long> finIds, Map<Long, BFRowId> sourceBusBFRowMap) {
        // Ignores sourceBusBFRowMap and runs the ordinary busWoff over the finance ids, so
        // assigned write-off follows the same same-source path.
        return busWoff(finIds);
    }

    /**
     * Gets the other business match fields; matches the entry source bill entry id by default.
     */
    @Override
    protected Map<String, String> getOtherMatchField() {
        // Caches the inherited match fields in extMatchFields as a side effect; if match runs
        // before this, extFieldMatchIgnore sees null and skips every extension check.
        extMatchFields = super.getOtherMatchField();
        Map<String, String> matchFieldMap = new HashMap<>(1);
        // The source-entry pairing is put first, so an inherited entry with the same finance key
        // replaces it during putAll.
        matchFieldMap.put(finModel.ENTRY + "." + finModel.E_SOURCEBILLENTRYID, busModel.ENTRY + "." + busModel.E_SOURCEBILLENTRYID);
        matchFieldMap.putAll(extMatchFields);
        return matchFieldMap;
    }

    @Override
    protected void initFinMatchSelector(List<String> finMatchFields) {

    }

    @Override
    protected List<String> getFinSelector(List<String> finMatchFields) {
        List<String> selector = super.getFinSelector(finMatchFields);
        // Extends the inherited selector so each finance row also carries its org, amount basis
        // flag, currency precisions, rate, quotation, tax and discount settings and unit prices.
        selector.add(finModel.HEAD_ORG);//finance org

        selector.add("payproperty.isbasedonamt");//whether matching is based on amount
        // amount precision of currency and base currency
        selector.add("currency.amtprecision");
        selector.add("basecurrency.amtprecision");

        selector.add(finModel.HEAD_EXCHANGERATE);//exchange rate
        selector.add(finModel.HEAD_QUOTATION);//quotation

        selector.add(finModel.HEAD_ISINCLUDETAX);//tax included
        selector.add(finModel.ENTRY + "." + finModel.E_TAXRATE);//tax rate
        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTMODE);//discount mode
        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTRATE);//discount rate
        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTAMOUNT);//discount amount

        //unit price and tax-inclusive unit price
        selector.add(finModel.ENTRY + "." + finModel.E_UNITPRICE);
        selector.add(finModel.ENTRY + "." + finModel.E_TAXUNITPRICE);

        // Adds the same compare fields that getBusSelector adds on the estimated bill side,
        // because matchIgnore reads each of them from both rows.
        selector.addAll(getCompareFields(finModel));
        return selector;

    }

    private Set<String> getCompareFields(BillModel billModel) {
        // Applies every compare function to the given model, for example giving the finance
        // model's counterparty type, counterparty masterid, entry material and entry expense item
        // paths; the Set drops duplicates.
        Set<String> compareFields = getCompareFunctions().stream().map(x -> x.apply(billModel)).collect(Collectors.toSet());
        return compareFields;
    }

    private List<Function<BillModel, String>> getCompareFunctions() {
        List<Function<BillModel, String>> functions = new ArrayList<>();
        // Each function builds a field path for whichever model it is applied to, so one list
        // serves both the selectors and the comparisons in matchIgnore.
        functions.add((Function<BillModel, String>) billModel -> billModel.HEAD_ASSTACTTYPE);
        functions.add((Function<BillModel, String>) billModel -> billModel.HEAD_ASSTACT + ".masterid");

        functions.add((Function<BillModel, String>) billModel -> billModel.ENTRY + "." + billModel.E_MATERIAL);
        functions.add((Function<BillModel, String>) billModel -> billModel.ENTRY + "." + billModel.E_EXPENSEITEM);

        return functions;
    }

    /**
     * Returns true when the finance row and the estimated bill row must not be matched.
     */
    private boolean matchIgnore(Row finRow, Row busRow) {

        //basedata check
        if (StdConfig.sameSourceWoffMatchMaterialAndExpenseType()) {
            // When the standard config requires material and expense matching, any difference in
            // the four compare fields rejects the pair; nullSafeEquals treats two nulls as equal,
            // so a pair where both values are empty still passes.
            for (Function<BillModel, String> compareFunction : getCompareFunctions()) {
                Object finFieldValue = finRow.get(compareFunction.apply(finModel));
                Object busFieldValue = busRow.get(compareFunction.apply(busModel));
                if (!ObjectUtils.nullSafeEquals(finFieldValue, busFieldValue)) {
                    // Logs both field paths and their values before rejecting the pair.
                    log.info("\u8d22\u52a1\u5355\u5b57\u6bb5\uff1a" + compareFunction.apply(finModel) + ",\u503c\uff1a" + finFieldValue
                            + "\u548c\u6682\u4f30\u5355\u5b57\u6bb5\uff1a" + compareFunction.apply(busModel) + ",\u503c\uff1a" + busFieldValue + "\u4e0d\u5339\u914d");
                    return true;
                }
            }
        }else{
            // Without that setting, only the fee bill type check in checkBusFee can reject the
            // pair at this stage.
            if(checkBusFee(finRow,busRow)){
                return  true;
            }
        }

        //extension field check
        return extFieldMatchIgnore(finRow, busRow);
    }

    private boolean extFieldMatchIgnore(Row finRow, Row busRow) {
        // A null or empty map means there are no extension fields, so nothing further rejects the
        // pair.
        if (extMatchFields == null || extMatchFields.isEmpty()) {
            return false;
        }

        for (Map.Entry<String, String> entry : extMatchFields.entrySet()) {

            // Keys are finance field paths and values are estimated bill paths; the first unequal
            // pair rejects the match, for example a finance value of 5 against an estimated value
            // of null.
            Object finFieldValue = finRow.get(entry.getKey());
            Object busFieldValue = busRow.get(entry.getValue());
            if (!ObjectUtils.nullSafeEquals(finFieldValue, busFieldValue)) {
                log.info("\u8d22\u52a1\u5355\u6269\u5c55\u5b57\u6bb5\uff1a" + entry.getKey() + ",\u503c\uff1a" + finFieldValue
                        + "\u548c\u6682\u4f30\u5355\u6269\u5c55\u5b57\u6bb5\uff1a" + entry.getValue() + ",\u503c\uff1a" + busFieldValue + "\u4e0d\u5339\u914d");
                return true;
            }
        }
        return false;
    }

    @Override
    protected void initBusMatchSelector(List<String> busMatchFields) {

    }

    @Override
    protected List<String> getBusSelector(List<String> matchFields) {
        List<String> selector = super.getBusSelector(matchFields);
        // Also loads the invoiced quantity and the invoiced amount without tax of the estimated
        // entries, plus the compare fields that matchIgnore reads.
        selector.add(busModel.ENTRY + "." + busModel.E_INVOICEDQTY);
        selector.add(busModel.ENTRY + "." + busModel.E_INVOICEDONOTAXAMT);
        selector.addAll(getCompareFields(busModel));
        return selector;
    }

    @Override
    protected QFilter getSrcBusQFilter(DataSet finDataSet) {
        QFilter filter = super.getSrcBusQFilter(finDataSet);
        Set<Long> srcEntryIdSet = new HashSet<>(8);

        // Iterates a copy, so finDataSet itself is not read here; empty or zero source entry ids
        // are skipped because they link to no estimated bill.
        for (Row row : finDataSet.copy()) {
            if (!ObjectUtils.isEmpty(row.get(finModel.ENTRY + "." + finModel.E_SOURCEBILLENTRYID))) {
                Long srcEntryId = row.getLong(finModel.ENTRY + "." + finModel.E_SOURCEBILLENTRYID);
                if (srcEntryId != 0L) {
                    srcEntryIdSet.add(srcEntryId);
                }
            }
        }
        // With no usable source entry id, the never-true filter is returned, so no estimated bills
        // are loaded.
        if (!ObjectUtils.isEmpty(srcEntryIdSet)) {
            filter.and(busModel.ENTRY + "." + busModel.E_SOURCEBILLENTRYID, "in", srcEntryIdSet);
        } else {
            filter = WoffHelper.NEVER_TRUE_FILTER;
        }

        return filter;
    }

    @Override
    protected List<BusWoffRecordVO> match(DataSet finDataSet, List<String> finMatchFields,
                                          DataSet busDataSet, List<String> busMatchFields) {
        List<BusWoffRecordVO> woffRecordListVO = new ArrayList<>(8);
        //group the estimated bill entries by source bill entry id
        Map<Long, List<Row>> busRowMap = new HashMap<>(8);
        // Groups estimated bill rows by source entry id. For example, rows with ids 100, 100 and
        // 200 give {100: two rows, 200: one row}, so each finance row only visits rows of its own
        // source entry.
        for (Row row : busDataSet) {
            Long busRowSourceEntryId = row.getLong(busModel.ENTRY + "." + busModel.E_SOURCEBILLENTRYID);
            List<Row> rows = busRowMap.computeIfAbsent(busRowSourceEntryId, t -> new ArrayList<>());
            rows.add(row);
        }

        // Both maps are passed to every dealWoffRecord call across all finance and estimated
        // pairs, so whatever it keeps per row carries over from one pair to the next.
        Map<Long, BusWoffRecordVO> finEnableInvoiceListVO = new HashMap<>(2);
        Map<Long, BusWoffRecordVO> busEnableWoffRecordListVO = new HashMap<>(2);

        //iterate the finance bill entries
        for (Row finRow : finDataSet) {
            Long srcBusEntryId = finRow.getLong(finModel.ENTRY + "." + finModel.E_SOURCEBILLENTRYID);
            // Finance entries without a source entry id cannot match anything and are skipped.
            if (ObjectUtils.isEmpty(srcBusEntryId)) {
                continue;
            }

            List<Row> busRows = busRowMap.get(srcBusEntryId);
            if (busRows == null || busRows.isEmpty()) {
                continue;
            }

            for (Row busRow : busRows) {
                // Pairs that fail the basedata, fee or extension checks are skipped before any
                // record is built.
                if (matchIgnore(finRow, busRow)) {
                    continue;
                }
                BusWoffRecordVO woffRecordVO = dealWoffRecord(finEnableInvoiceListVO, finRow,
                        busEnableWoffRecordListVO, busRow);
                // dealWoffRecord can return null, in which case no record is added for that pair.
                if (woffRecordVO != null) {
                    woffRecordListVO.add(woffRecordVO);
                }
            }
        }
        return woffRecordListVO;
    }
    
    private boolean checkBusFee(Row finRow, Row busRow) {
        // Only estimated bills of the two fee bill types are checked; for them, the finance entry
        // must have the same line type and expense item or the pair is rejected, and every other
        // bill type passes.
        String billTypeNum = busRow.getString("billtype.number");
        Long finLineTypeId = finRow.getLong(finModel.ENTRY + "." +finModel.E_LINETYPE);
        Long finexpenseItemId = finRow.getLong(finModel.ENTRY + "." +finModel.E_EXPENSEITEM);
        if ("ap_busbill_salefee_BT_S".equals(billTypeNum) || "ap_busbill_purfee_BT_S".equals(billTypeNum)) {
            Long busLineTypeId = busRow.getLong(busModel.ENTRY + "." + busModel.E_LINETYPE);
            Long expenseItem = busRow.getLong(busModel.ENTRY + "." +busModel.E_EXPENSEITEM);
            if (!finLineTypeId.equals(busLineTypeId)
                    || !expenseItem.equals(finexpenseItemId)) {
                return true;
            }
        }
        return false;
    }
    

    /**
     * Calculates the invoiceable amount
     *
     * @param finRow                  current finance bill row
     * @param finEnableInvoiceVO      finance bill available amount object taken from the map
     * @param busWoffRecordVO         estimated bill write-back record VO taken from the map
     */
    @Override
    protected void dealFinInvoice(Row finRow, BusWoffRecordVO finEnableInvoiceVO, BusWoffRecordVO busWoffRecordVO) {
        // Delegates the invoiceable amount calculation to BusWoffHelper, passing the finance model
        // together with both VOs.
        BusWoffHelper.calculatorFinInvoice(finModel, finRow, finEnableInvoiceVO, busWoffRecordVO);
    }

    @Override
    protected void writeBackSrcBusEntry(Set<Long> srcBusIdSet, List<BusWoffRecordVO> woffRecordListVO) {
        // Writes back the source estimated bill entries of this run's estimated bill entity, in
        // batches of the configured size.
        int batchSize = getBusWoffBatchSize();
        BusWoffHelper.writeBackSrcBusEntry(busWoffParam.getBusEntity(), srcBusIdSet, woffRecordListVO, batchSize);
    }

    /**
     * Collects the write-off record ids to delete and writes back the source estimated bill entries
     *
     * @param result
     */
    @Override
    protected Object[] prepareDelWoff(BusWoffResult result) {

        Set<Long> delWoffIds = new HashSet<>(8);
        // getWoffRecordVO fills delWoffIds while it gathers the records, so both the write-back
        // and the returned ids come from this one call.
        List<BusWoffRecordVO> woffRecordListVO = getWoffRecordVO(result, delWoffIds);
        // Write-back only happens when records exist; the ids are returned either way, and the
        // array may be empty.
        if (!woffRecordListVO.isEmpty()) {
            writeBackSrcBusEntry(woffRecordListVO);
        }
        return delWoffIds.toArray();
    }

    /**
     * Writes back the source estimated bill entries for the given write-off records
     *
     * @param woffRecordListVO write-off record VO list
     */
    private void writeBackSrcBusEntry(List<BusWoffRecordVO> woffRecordListVO) {

        if (ObjectUtils.isEmpty(woffRecordListVO)) {
            return;
        }

        // Collects the distinct source estimated bill ids of the records; these ids are locked
        // first and then reloaded.
        Set<Long> srcBusIdSet = woffRecordListVO.stream()
                .map(BusWoffRecordVO::getSrcBusId)
                .collect(Collectors.toSet());

        //lock the source estimated bill ids to control concurrency
        logger.info("----------BusWoffService \u9700\u8981\u52a0\u9501\u63a7\u5236\u5e76\u53d1\u7684\u6700\u521d\u6e90\u6682\u4f30\u5355ID\u96c6\u5408 \uff1a" + srcBusIdSet);
        // Puts those ids under concurrency control with the "woff" key for the estimated bill
        // entity before any data is read, so concurrent write-offs on the same estimated bills are
        // controlled.
        ConcurrencyCtrlUtil.addCtrlInTX(busWoffParam.getBusEntity(), "woff", srcBusIdSet);

        List<String> finMatchFields = new ArrayList<>(2);
        List<String> busMatchFields = new ArrayList<>(2);
        // Fresh selector lists are filled by initMatchSelector and used to load both sides; an
        // empty result on either side ends the write-back without matching.
        initMatchSelector(finMatchFields, busMatchFields);
        DataSet srcBusDataSet = getBusDataSet(srcBusIdSet, busMatchFields);
        if (ObjectUtils.isEmpty(srcBusDataSet)) {
            return;
        }
        DataSet finDataSet = getFinDataSet(finMatchFields);
        if (ObjectUtils.isEmpty(finDataSet)) {
            return;
        }

        // Runs matching again over the reloaded rows together with the records being deleted,
        // passing both flags as true.
        woffMatch(finDataSet, finMatchFields, srcBusDataSet, busMatchFields, woffRecordListVO, true, true);
    }

}
