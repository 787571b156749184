/*
 * Write-offs of estimated bills against estimated bills, matched on amount-based fields, run here
 * inside one "buswoff" transaction. For the given financial bill ids, busWoff finds the
 * organizations involved and asks the subclass for each one's parameter filter. Per organization
 * it loads the ordered financial rows, derives and locks the source bus bill ids, loads their
 * ordered rows and matches the two sides. The results are then written off in batch, and the ids
 * are gathered into one BusWoffResult across all organizations. matchAmt splits rows into
 * zero-amount, positive-quantity and negative-quantity groups, and leaves pairing of the last two
 * to subclasses through getWoffRecordListVO.
 */
package kd.fi.arapcommon.service.buswoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.bus.WoffHelper;
import kd.fi.arapcommon.service.bus.WoffModeEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.util.TransactionUtils;

/**
 * @Description : 暂估冲暂估，按金额的 基准字段匹配冲销
 */
@SuppressWarnings({"Duplicates"})
public abstract class AbstractBusMatchWoff extends AbstractBusWoffService {

    @Override
    public BusWoffResult busAssignWoff(Set<Long> finIds, Map<Long, BFRowId> sourceBusBFRowMap) {
        // Assignment takes the same path as a plain write-off: sourceBusBFRowMap is not read here,
        // and only finIds drives the match.
        return busWoff(finIds);
    }

    /**
     * 按组织返回应用参数对应的过滤条件
     */
    protected abstract Map<Long, QFilter> getQFilterByAppParameters(List<Long> orgIds);

    @Override
    public BusWoffResult busWoff(Set<Long> finIds) {
        BusWoffResult result = new BusWoffResult();
        // Null or empty ids return an empty result without opening a transaction.
        if (ObjectUtils.isEmpty(finIds)) {
            return result;
        }
        // Parameters are set up and the idempotence check runs before the transaction starts, so
        // every step inside can rely on busWoffParam.
        initBusWoffParam(finIds);
        idempotentValidator();
        TransactionUtils.runInTransaction("buswoff", txHandle -> {
            logger.info("----------BusWoffService " + this.getClass().getSimpleName() + " start----------");
            // This query only collects the organizations; a bill id can show up once per row, so
            // orgIds may repeat, but the map returned below has one key per organization.
            DataSet dataSet = QueryServiceHelper.queryDataSet("", busWoffParam.getFinEntity(), "id,org", new QFilter[]{getFinQFilter()}, "");
            if (!dataSet.hasNext()) {
                dataSet.close();
                return;
            }
            List<Long> orgIds = new ArrayList<>(2);
            dataSet.forEach(row -> {
                orgIds.add(row.getLong("org"));
            });
            dataSet.close();
            Map<Long, QFilter> filterByOrgId = getQFilterByAppParameters(orgIds);
            // No organization yielded a parameter filter, so nothing is written off and the result
            // stays empty.
            if (ObjectUtils.isEmpty(filterByOrgId)) {
                return;
            }
            List<String> finMatchFields = new ArrayList<>(2);
            List<String> busMatchFields = new ArrayList<>(2);
            initMatchSelector(finMatchFields, busMatchFields);
            // Each organization is handled on its own, and its financial rows, source filter, lock
            // and match are all scoped to that key.
            for (Map.Entry<Long, QFilter> filterByOrgIdEntry : filterByOrgId.entrySet()) {
                DataSet finDataSet = getFinDataSet(filterByOrgIdEntry.getKey(), finMatchFields);
                // getFinDataSet returns null when no financial row qualifies, and the organization
                // is skipped.
                if (ObjectUtils.isEmpty(finDataSet)) {
                    continue;
                }
                QFilter busQFilter = getSrcBusQFilter(finDataSet);
                // A null source filter is swapped for WoffHelper.NEVER_TRUE_FILTER, so the
                // and-chain below never receives null.
                if(busQFilter == null){
                    logger.info("getSrcBusQFilter got null.Class is :{},finIds are:{}",this.getClass().getName(),finIds.stream().limit(100L).collect(Collectors.toSet()));
                    busQFilter = WoffHelper.NEVER_TRUE_FILTER;
                }
                // The source filter is the organization, the filter derived from the financial
                // rows, and the organization's parameter filter, all joined by and.
                QFilter srcBusQFilter = new QFilter(finModel.HEAD_ORG, "=", filterByOrgIdEntry.getKey())
                        .and(busQFilter)
                        .and(filterByOrgIdEntry.getValue());
                Set<Long> srcBusIdSet = getBusIdSet(srcBusQFilter);
                if (ObjectUtils.isEmpty(srcBusIdSet)) {
                    finDataSet.close();
                    continue;
                }
                logger.info("----------BusWoffService 需要加锁控制并发的需要冲回的源暂估单ID集合：" + srcBusIdSet);
                // The control on the source bus ids is added before their rows are read, so the
                // rows that get matched are read after it is in place.
                ConcurrencyCtrlUtil.addCtrlInTX(busWoffParam.getBusEntity(), "woff", srcBusIdSet);
                DataSet busDataSet = getBusDataSet(srcBusIdSet, busMatchFields);
                matchAndWoff(result, finDataSet, finMatchFields, busDataSet, busMatchFields);
                finDataSet.close();
                if (busDataSet != null) {
                    busDataSet.close();
                }
            }
        });
        return result;
    }

    @Override
    protected void initFinMatchSelector(List<String> finMatchFields) {
        // 先按普通的分录单据体字段来，不加分录行号
        finMatchFields.add(finModel.HEAD_ORG);
        // The fields are added in the same order as in initBusMatchSelector, so each financial
        // match field sits at the same position as its bus counterpart.
        finMatchFields.add(finModel.HEAD_CURRENCY);
        finMatchFields.add(finModel.HEAD_ASSTACTTYPE);
        finMatchFields.add(finModel.HEAD_ASSTACT);
        finMatchFields.add("payproperty.isbasedonamt");
        finMatchFields.add(finModel.ENTRY + "." + finModel.E_ISPRESENT);
        finMatchFields.add(finModel.ENTRY + "." + finModel.E_LINETYPE);
        finMatchFields.add(finModel.ENTRY + "." + finModel.E_MATERIAL + ".masterid");
        finMatchFields.add(finModel.ENTRY + "." + finModel.E_MEASUREUNIT + ".masterid");
        finMatchFields.add(finModel.ENTRY + "." + finModel.E_EXPENSEITEM + ".masterid");
    }

    @Override
    protected List<String> getFinSelector(List<String> finMatchFields) {
        List<String> selector = super.getFinSelector(finMatchFields);
        // These extra columns are only selected, not matched: precisions, rate, quotation, tax and
        // discount or price values are needed when amounts are computed for a record.
        selector.add("asstact.masterid");
        selector.add("currency.amtprecision");
        selector.add("basecurrency.amtprecision");
        selector.add(finModel.HEAD_EXCHANGERATE);
        selector.add(finModel.HEAD_QUOTATION);
        selector.add(finModel.HEAD_ISINCLUDETAX);
        selector.add(finModel.ENTRY + "." + finModel.E_TAXRATE);

        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTMODE);
        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTRATE);
        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTAMOUNT);
        selector.add(finModel.ENTRY + "." + finModel.E_UNITPRICE);
        selector.add(finModel.ENTRY + "." + finModel.E_TAXUNITPRICE);


        return selector;
    }

    protected DataSet getFinDataSet(Long orgId, List<String> matchFields) {
        // The selector is run through a HashSet to drop duplicate columns before it is joined into
        // the query string, and its order is lost along the way.
        List<String> selector = getFinSelector(matchFields);
        Set<String> selectorSet = new HashSet<>(selector);
        selector = new ArrayList<>(selectorSet);
        QFilter filter = getFinQFilter().and(finModel.HEAD_ORG, "=", orgId);
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryFin4Match", busWoffParam.getFinEntity(), String.join(",", selector), new QFilter[]{filter}, "");
        // An empty query returns null rather than an empty dataset, and callers test for that.
        if (!dataSet.hasNext()) {
            return null;
        }

        // asstact 名称要取最新值，需要另外去根据id找
        Boolean isAr = "ar_finarbill".equals(busWoffParam.getFinEntity());
        // When the financial entity is "ar_finarbill" the rows to collect are those of type
        // "bd_supplier"; for any other entity they are those of type "bd_customer".
        String needDealAsstacttype = isAr ? "bd_supplier" : "bd_customer";
        Set<Long> needDealAsstactIdSet = new HashSet<>(2);
        // The loop walks copy(), which leaves dataSet itself available for the asstact step and
        // the ordering below.
        for (Row row : dataSet.copy()) {
            if (needDealAsstacttype.equals(row.getString("asstacttype"))) {
                needDealAsstactIdSet.add(row.getLong("asstact"));
            }
        }
        // Ids are collected in every case, but the dataset is rebuilt through dealAsstactDataSet
        // only when "asstact" is one of the match fields.
        if (matchFields.contains("asstact")) {
            dataSet = dealAsstactDataSet(needDealAsstacttype, needDealAsstactIdSet, dataSet, selector);
        }

        // The rows are sorted by the match-derived order fields, because matchAmt expects its
        // financial rows in order.
        dataSet = dataSet.orderBy(getOrderByField(matchFields).toArray(new String[0]));

        return dataSet;
    }

    @Override
    protected DataSet dealAsstactDataSet(String asstacttype, Set<Long> asstactIdSet, DataSet dataSet, List<String> selector) {
        // This hands off entirely to BusWoffHelper with the same type, ids, dataset and selector.
        dataSet = BusWoffHelper.dealAsstactDataSet(asstacttype, asstactIdSet, dataSet, selector);
        return dataSet;
    }

    @Override
    protected void initBusMatchSelector(List<String> busMatchFields) {
        // 先按普通的分录单据体字段来，不加分录行号
        busMatchFields.add(busModel.HEAD_ORG);
        // This list mirrors initFinMatchSelector field for field.
        busMatchFields.add(busModel.HEAD_CURRENCY);
        busMatchFields.add(busModel.HEAD_ASSTACTTYPE);
        busMatchFields.add(busModel.HEAD_ASSTACT);
        busMatchFields.add("payproperty.isbasedonamt");
        busMatchFields.add(busModel.ENTRY + "." + busModel.E_ISPRESENT);
        busMatchFields.add(busModel.ENTRY + "." + busModel.E_LINETYPE);
        busMatchFields.add(busModel.ENTRY + "." + busModel.E_MATERIAL + ".masterid");
        busMatchFields.add(busModel.ENTRY + "." + busModel.E_MEASUREUNIT + ".masterid");
        busMatchFields.add(busModel.ENTRY + "." + busModel.E_EXPENSEITEM + ".masterid");
    }

    @Override
    protected List<String> getBusSelector(List<String> matchFields) {
        List<String> selector = super.getBusSelector(matchFields);
        // The source financial bill id, source type, entry source bill id and invoiced quantity
        // and amount are selected for record building and write-back, not for matching.
        selector.add(busModel.HEAD_SRCFINBILLID);
        selector.add(busModel.HEAD_BILLSRCTYPE);
        selector.add(busModel.ENTRY + "." + busModel.E_SOURCEBILLID);
        selector.add(busModel.ENTRY + "." + busModel.E_INVOICEDQTY);
        selector.add(busModel.ENTRY + "." + busModel.E_INVOICEDONOTAXAMT);

        return selector;
    }

    @Override
    protected DataSet getBusDataSet(Set<Long> srcBusIdSet, List<String> matchFields) {
        DataSet dataSet = super.getBusDataSet(srcBusIdSet, matchFields);
        if (dataSet == null) {
            return null;
        }
        // Outside WRITTENOFF mode, the entry quantity is put into the sort order just before
        // "bookdate". For example, [org, currency, bookdate] becomes [org, currency,
        // entry.quantity, bookdate]; with no bookdate it is added at the end, and it is not added
        // if already present.
        if (busWoffParam.getWoffMode() != WoffModeEnum.WRITTENOFF) {
            List<String> orderFields = new ArrayList<>(getOrderByField(matchFields));
            String qtyField = busModel.ENTRY + "." + busModel.E_QUANTITY;
            if (!orderFields.contains(qtyField)) {
                int dateIdx = orderFields.indexOf("bookdate");
                if (dateIdx >= 0) {
                    orderFields.add(dateIdx, qtyField);
                } else {
                    orderFields.add(qtyField);
                }
            }
            dataSet = dataSet.orderBy(orderFields.toArray(new String[0]));
        }
        return dataSet;
    }

    /**
     * 按金额 基准字段匹配冲销
     *
     * @param finRows      小单据row  应为有序
     * @param busRows      大单据row  应为有序
     */
    protected List<BusWoffRecordVO> matchAmt(List<Row> finRows, List<Row> busRows) {
        // An empty input on either side gives an empty list, with no grouping done.
        List<BusWoffRecordVO> woffRecordListVO = new ArrayList<>(2);
        if (ObjectUtils.isEmpty(finRows) || ObjectUtils.isEmpty(busRows)) {
            return woffRecordListVO;
        }
        List<Row> finZeroList = new ArrayList<>(2);
        List<Row> busZeroList = new ArrayList<>(2);

        List<Row> finPositiveList = new ArrayList<>(2);
        List<Row> busPositiveList = new ArrayList<>(2);

        List<Row> finNegativeList = new ArrayList<>(2);
        List<Row> busNegativeList = new ArrayList<>(2);

        // A row goes to the zero group only if it is amount-based and its entry amount is zero.
        // Otherwise a quantity above zero makes it positive, and everything else, zero quantity
        // included, is negative. For example, a non-amount-based row with quantity 0 goes to the
        // negative group.
        for (Row finRow : finRows) {
            if (finRow.getBoolean("payproperty.isbasedonamt") && finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_AMOUNT).compareTo(BigDecimal.ZERO) == 0) {
                finZeroList.add(finRow);

            } else if (finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_QUANTITY).compareTo(BigDecimal.ZERO) > 0) {
                finPositiveList.add(finRow);
            }else {
                finNegativeList.add(finRow);
            }
        }

        for (Row busRow : busRows) {
            if (busRow.getBoolean("payproperty.isbasedonamt") && busRow.getBigDecimal(busModel.ENTRY + "." + busModel.E_AMOUNT).compareTo(BigDecimal.ZERO) == 0) {
                busZeroList.add(busRow);
            } else if (busRow.getBigDecimal(busModel.ENTRY + "." + busModel.E_QUANTITY).compareTo(BigDecimal.ZERO) > 0) {
                busPositiveList.add(busRow);
            }else {
                busNegativeList.add(busRow);
            }
        }

        /**
         * 存在金额为零的单据并且都按照金额为基准的处理
         */
        Map<Long, BusWoffRecordVO> finEnableInvoiceListVO = new HashMap<>(2);
        Map<Long, BusWoffRecordVO> busEnableWoffRecordListVO = new HashMap<>(2);
        // Zero-amount rows are matched only when both sides have some, and they never reach the
        // positive or negative matching.
        if (!ObjectUtils.isEmpty(finZeroList) && !ObjectUtils.isEmpty(busZeroList)) {
            // Rows are sorted by bookdate with null dates last; collecting after parallel() still
            // keeps the sorted order.
            finZeroList = finZeroList.stream().parallel().sorted(Comparator.comparing(row -> row.getDate("bookdate"), Comparator.nullsLast(Date::compareTo))).collect(Collectors.toList());
            busZeroList = busZeroList.stream().parallel().sorted(Comparator.comparing(row -> row.getDate("bookdate"), Comparator.nullsLast(Date::compareTo))).collect(Collectors.toList());

            // 按记账日期排序后逐对处理
            for (int i = 0; i < finZeroList.size() && i < busZeroList.size(); i++) {
                BusWoffRecordVO woffRecordVO = dealWoffRecord(finEnableInvoiceListVO, finZeroList.get(i), busEnableWoffRecordListVO, busZeroList.get(i));
                if (woffRecordVO != null) {
                    woffRecordListVO.add(woffRecordVO);
                }
            }
        }
        /**
         * 处理数量为正数的情况
         */
        woffRecordListVO.addAll(getWoffRecordListVO(finPositiveList,busPositiveList));

        /**
         * 处理数量为负数的情况
         */
        woffRecordListVO.addAll(getWoffRecordListVO(finNegativeList,busNegativeList));

        return woffRecordListVO;
    }

    // Subclasses supply the pairing rule for one sign group; both lists arrive in the order given
    // by the dataset sorting.
    protected abstract List<BusWoffRecordVO>  getWoffRecordListVO(List<Row> finRows,List<Row> busRows);

    @Override
    protected void dealFinInvoice(Row finRow, BusWoffRecordVO finEnableInvoiceVO, BusWoffRecordVO busWoffRecordVO) {
        BusWoffHelper.calculatorFinInvoice(finModel, finRow, finEnableInvoiceVO, busWoffRecordVO);
    }

    @Override
    protected void writeBackSrcBusEntry(Set<Long> srcBusIdSet, List<BusWoffRecordVO> woffRecordListVO) {
        // Writing back to the source bus entries is done in chunks of the configured write-off
        // batch size.
        int batchSize = getBusWoffBatchSize();
        BusWoffHelper.writeBackSrcBusEntry(busWoffParam.getBusEntity(), srcBusIdSet, woffRecordListVO, batchSize);
    }

    /**
     * 单据重新保存，数据需要先写回再删除，因此先单独封装为方法。
     *
     * @param result
     * @return 可被删除的冲销记录
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Object[] prepareDelWoff(BusWoffResult result) {
        Set<Long> delWoffIds = new HashSet<>(8);
        // getWoffRecordVO fills delWoffIds as it rebuilds the records that are going to be
        // deleted.
        List<BusWoffRecordVO> woffRecordListVO = getWoffRecordVO(result, delWoffIds);
        if (woffRecordListVO.isEmpty()) {
            // With no records, null is returned rather than an empty array, and nothing is written
            // back.
            return null;
        }
        // Write-back runs before the ids are returned, so the source entries are restored while
        // the records still exist.
        writeBackSrcBusEntry(woffRecordListVO);
        return delWoffIds.toArray();

    }

    /**
     * 按冲销记录重新匹配并写回源暂估单分录。
     */
    private void writeBackSrcBusEntry(List<BusWoffRecordVO> woffRecordListVO) {
        // This method runs again under the same "woff" control used by busWoff, but keyed by the
        // source bus ids taken from the records.
        if (ObjectUtils.isEmpty(woffRecordListVO)) {
            return;
        }
        Set<Long> srcBusIdSet = woffRecordListVO.stream().map(BusWoffRecordVO::getSrcBusId).collect(Collectors.toSet());
        logger.info("----------BusWoffService 需要加锁控制并发的最初源暂估单ID集合 ：" + srcBusIdSet);
        ConcurrencyCtrlUtil.addCtrlInTX(busWoffParam.getBusEntity(), "woff", srcBusIdSet);
        List<String> finMatchFields = new ArrayList<>(2);
        List<String> busMatchFields = new ArrayList<>(2);
        initMatchSelector(finMatchFields, busMatchFields);
        // Missing source rows or missing financial rows end the method quietly with no write-back.
        DataSet srcBusDataSet = getBusDataSet(srcBusIdSet, busMatchFields);
        // 源单据可能已经被删除，允许
        if (ObjectUtils.isEmpty(srcBusDataSet)) {
            return;
        }
        DataSet finDataSet = getFinDataSet(finMatchFields);
        if (ObjectUtils.isEmpty(finDataSet)) {
            return;
        }
        // Write-back runs through woffMatch using the stored records and the freshly loaded rows
        // from both sides.
        woffMatch(finDataSet, finMatchFields, srcBusDataSet, busMatchFields, woffRecordListVO, true, true);
    }
}
