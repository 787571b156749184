/*
 * Measures the average number of days from sales outbound to invoice. It loads bills in the period
 * that carry an invoice number, with their organization and invoice date. The business flow
 * tracker then finds each bill's sales outbound bill one or two steps upstream, and the outbound
 * bills' business times are queried. For each traced bill, the invoice date minus the outbound
 * time is summed per organization alongside a bill count. generateIndicateBizArgs turns these sums
 * into averages in days, to two decimals, with one line per organization and a final "ALL" line.
 */
package kd.fi.arapcommon.indicatorcalc.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.indicatorcalc.DateRange;
import kd.fi.arapcommon.indicatorcalc.consts.IndicatorTypeEnum;
import kd.fi.arapcommon.util.DateUtils;

/**
 * @description: 结算及时性：交付到提交发票天数（均值）
 */
public class DelivertyToInvoiceTimelinessCal extends AbstractIndicatorCalculator {
    private static final Log log= LogFactory.getLog(DelivertyToInvoiceTimelinessCal.class);
    // 发票号字段属性
    private static final String INVOICE_NO = "invoiceno";

    public DelivertyToInvoiceTimelinessCal(String indicatorCode, IndicatorTypeEnum indicatorType) {
        super(indicatorCode, indicatorType);
    }

    @Override
    protected List<IndicatBizArgs> calculate(DateRange dateRange) {
        QFilter filter = buildDateRangeFilter(dateRange);
        // 发票号非空过滤
        filter = filter.and(QFilter.isNotNull(INVOICE_NO)).and(INVOICE_NO,"<>","");
        // <ID,组织和发票日期>
        Map<Long, InnerArgs> org2BillId2InvoiceDate = new HashMap<>(32);
        try (
                DataSet dataSet = QueryServiceHelper.queryDataSet("fi-DelivertyToInvoiceTimelinessCal-1"
                        , this.entityName,"org,id,invoicedate",filter.toArray(),"")){
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                Long billId = row.getLong("id");
                Long orgId = row.getLong("org");
                Date date = row.getDate("invoicedate");
                // Bills missing an id, organization or invoice date are dropped here, so they are
                // never traced upstream.
                if (!ZERO.equals(billId) && !ZERO.equals(orgId) && date != null){
                    // Keyed by bill id, so a repeated id keeps the last row.
                    org2BillId2InvoiceDate.put(billId,new InnerArgs(orgId,date));
                }
            }
        }
        log.info("查询到的单据为{}，数量为：{}。",this.entityName,org2BillId2InvoiceDate.size());
        // 对应业务的上游销售出库单id
        Map<Long,Long> arBill2SalOutBill = findSourceBill(org2BillId2InvoiceDate.keySet());
        // 查上游销售出库单的业务时间
        Set<Long> salOutBillId = new HashSet<>(arBill2SalOutBill.values());
        Map<Long,Date> salOutBillId2BizTime = new HashMap<>(32);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("fi-DelivertyToInvoiceTimelinessCal-2",
                "im_saloutbill","id,biztime",
                new QFilter("id","in",salOutBillId.toArray(new Long[0])).toArray(),"")){
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                Long billId = row.getLong("id");
                Date date = row.getDate("biztime");
                if (!ZERO.equals(billId) && date != null){
                    salOutBillId2BizTime.put(billId,date);
                }
            }
        }
        // <组织，天数>
        Map<Long,BigDecimal> org2DiffDays = new HashMap<>(salOutBillId2BizTime.size());
        // <组织，单据数量>
        Map<Long,BigDecimal> org2BillCount = new HashMap<>(32);
        // 最后比对开票日期和销售出库单业务时间
        // 1. 销售出库单业务时间为空的不计算
        // 2. 销售出库单业务时间和发票日期相同时的不计算
        for (Map.Entry<Long, Long> entry : arBill2SalOutBill.entrySet()) {
            Date salOutDate = salOutBillId2BizTime.get(entry.getValue());
            Long arBillId = entry.getKey();
            InnerArgs innerArgs = org2BillId2InvoiceDate.get(arBillId);
            Date invoiceDate = innerArgs.getInvoiceDate();
            // Skips bills whose outbound bill has no business time, and bills where
            // DateUtils.isSameDay reports both dates on the same day. The signed difference is
            // summed as it is, so an invoice dated before the outbound bill lowers the total.
            if (salOutDate != null && !DateUtils.isSameDay(salOutDate,invoiceDate)){
                BigDecimal diff = BigDecimal.valueOf(invoiceDate.getTime() - salOutDate.getTime());
                org2DiffDays.merge(innerArgs.getOrgId(),diff,BigDecimal::add);
                // Sum and count are merged for the same bills, so both maps always hold the same
                // organization keys.
                org2BillCount.merge(innerArgs.getOrgId(),BigDecimal.ONE,BigDecimal::add);
            }
        }
        return generateIndicateBizArgs(dateRange.getPeriod(),org2DiffDays,org2BillCount);
    }

    private Map<Long,Long> findSourceBill(Set<Long> billIds){
        //<财务应收单ID，销售出库单ID>
        Map<Long,Long> finArBill2SalOutBillId = new HashMap<>(32);
        if (billIds.isEmpty()){
            return finArBill2SalOutBillId;
        }
        // The outbound entity's main table id is what marks an upstream row as coming from a sales
        // outbound bill.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine("im_saloutbill", "im_saloutbill");
        Long salOutBillTableId = tableDefine.getTableId();
        // 从上游查找销售出库单
        long startTime = System.currentTimeMillis();
        // Links are loaded for ar_finarbill with the collected ids. Each map key is recorded below
        // as the bill id that a match belongs to.
        Map<Long, BFRowLinkUpNode> souLinkUpNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes(
                "ar_finarbill",billIds.toArray(new Long[0]),false);
        long endTime = System.currentTimeMillis();
        log.info("查找上游销售出库单耗时{}秒。",(endTime - startTime) * 1.0 / 1000);
        if (souLinkUpNodeMap == null || souLinkUpNodeMap.isEmpty()){
            return finArBill2SalOutBillId;
        }
        // 解析结构找销售出库单（上游及上上游）
        billLoop:
        for (Map.Entry<Long, BFRowLinkUpNode> entry : souLinkUpNodeMap.entrySet()) {
            Map<BFRowId, BFRowLinkUpNode> linkUpNode = entry.getValue().getSNodes();
            for (Map.Entry<BFRowId, BFRowLinkUpNode> linkUpNodeEntry : linkUpNode.entrySet()) {
                BFRowId upRow = linkUpNodeEntry.getKey();
                // A direct upstream outbound row wins. The break ends the scan of this bill's
                // parents, so the first match in iteration order is kept.
                if (salOutBillTableId.equals(upRow.getMainTableId())){
                    finArBill2SalOutBillId.put(entry.getKey(),upRow.getBillId());
                    break;
                }
                // Otherwise the parent's own upstream rows are checked, and the first outbound
                // grandparent is recorded before moving to the next bill. Only two levels are
                // searched.
                Map<BFRowId, BFRowLinkUpNode> grandsonNode = linkUpNodeEntry.getValue().getSNodes();
                for (BFRowId grandsonBFRow : grandsonNode.keySet()) {
                    if (salOutBillTableId.equals(grandsonBFRow.getMainTableId())){
                        finArBill2SalOutBillId.put(entry.getKey(),grandsonBFRow.getBillId());
                        continue billLoop;
                    }
                }
            }
        }
        return finArBill2SalOutBillId;
    }

    private List<IndicatBizArgs> generateIndicateBizArgs(String period,Map<Long,BigDecimal> org2DiffDays,Map<Long,BigDecimal> org2BillCount){
        List<IndicatBizArgs> result = new ArrayList<>(org2DiffDays.size());
        // Root-org sums seed the overall totals and are removed from the maps, so the root gets no
        // line of its own.
        BigDecimal rootOrgDay = org2DiffDays.containsKey(this.rootOrgId) ? org2DiffDays.remove(this.rootOrgId) : BigDecimal.ZERO;
        BigDecimal rootOrgCount = org2BillCount.containsKey(this.rootOrgId) ? org2BillCount.remove(this.rootOrgId) : BigDecimal.ZERO;
        for (Map.Entry<Long, BigDecimal> entry : org2DiffDays.entrySet()) {
            rootOrgDay = rootOrgDay.add(entry.getValue());
            // Never null here, since both maps get their keys in the same step.
            BigDecimal count = org2BillCount.get(entry.getKey());
            rootOrgCount = rootOrgCount.add(count);
            // For example, 518,400,000 ms over 2 bills gives 518,400,000 / (2 × 86,400,000) = 3.00
            // days.
            String value = String.valueOf(entry.getValue()
                    .divide(count
                            .multiply(MILLISECOND_OF_DAY),    PRECISION,
                        RoundingMode.HALF_UP));
            result.add(buildIndicateBizArgs(period,value,entry.getKey(),false));
        }
        // When nothing was counted, the overall sum is also zero, so raising the count to 1 yields
        // 0.00 instead of dividing by zero.
        if (rootOrgCount.compareTo(BigDecimal.ZERO) == 0){
            rootOrgCount = rootOrgCount.add(BigDecimal.ONE);
        }
        result.add(buildIndicateBizArgs(period
                ,String.valueOf(rootOrgDay.divide(rootOrgCount.multiply(MILLISECOND_OF_DAY)
                        ,PRECISION,RoundingMode.HALF_UP))
                ,rootOrgId,true));
        return result;
    }

    /**
     * Carries a bill's organization id and invoice date from the first query to the final date
     * comparison.
     */
    static class InnerArgs{
        private Long orgId;
        private Date invoiceDate;
        public InnerArgs(Long orgId,Date invoiceDate){
            this.orgId = orgId;
            this.invoiceDate = invoiceDate;
        }

        public Long getOrgId() {
            return orgId;
        }

        public Date getInvoiceDate() {
            return invoiceDate;
        }
    }
}
