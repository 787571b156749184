/*
 * Recomputes the performance costs on revenue-confirmation entries by splitting each shipment
 * entry's fee-share total across the verification records that link it to revenue entries, in
 * proportion to the verified base quantity. doExecute reads the id sets from a CommonParam and
 * takes a concurrency control on the shipment bills. It then sums fee shares per shipment entry
 * and gathers verification records, both for the requested revenue entries and for other revenue
 * entries on the same shipment entries. The other entries consume quantity and amount first, so
 * the requested entries receive what remains. The results are written to e_performancecosts and
 * saved, and the control is released in a finally block.
 */
package kd.fi.arapcommon.service.expenses;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;
import kd.fi.arapcommon.vo.expenses.ExpenseVO;

/**
 * 按核销记录重算收入确认单分录的履约成本
 */
public class PerformanceCostsDisposeVerifyECService extends BaseECService {

    protected static final Log logger = LogFactory.getLog(PerformanceCostsDisposeVerifyECService.class);

    @Override
    protected DtxResponse doExecute(Object o, Object o2) throws Exception {
        // The first argument must be a CommonParam, and the casts below assume the keys hold
        // Set<Long> and Boolean values; otherwise a ClassCastException is thrown.
        CommonParam arguments = (CommonParam) o;

        // 发运单ID
        Set<Long> saloutIds = (Set<Long>) arguments.get("ids");
        // 发运单分录ID
        Set<Long> saloutEntryIds = (Set<Long>) arguments.get("entryids");
        // 收入确认单ID
        Set<Long> revcfmIds = (Set<Long>) arguments.get("revcfmids");
        // 收入确认单分录ID
        Set<Long> revcfmEntryIds = (Set<Long>) arguments.get("revcfmentryids");
        // 核销记录ID
        Set<Long> verifyRecordIds = (Set<Long>) arguments.get("recordids");
        // 预占-true/占用-false
        Boolean isReserve = (Boolean) arguments.get("isreserve");

        // A missing or empty shipment or revenue id set ends the call before any control is taken
        // or query run. verifyRecordIds and isReserve are not checked here, and isReserve must be
        // non-null because it is unboxed in the !isReserve tests below.
        if (saloutIds == null || saloutEntryIds == null || revcfmIds == null || revcfmEntryIds == null ||
                saloutIds.size() < 1 || saloutEntryIds.size() < 1 || revcfmIds.size() < 1 || revcfmEntryIds.size() < 1) {
            return null;
        }
        logger.info("PerformanceCostsDisposeVerifyECService.doExecute.param.saloutIds:"+saloutIds
            +"\nsaloutEntryIds:"+saloutEntryIds+"\nrevcfmIds:"+revcfmIds+"\nrevcfmEntryIds:"+revcfmEntryIds
            +"\nverifyRecordIds:"+verifyRecordIds+"\nisReserve:"+isReserve);


        IBillConcurrencyCtrlStrategy ctrlStrategy = null;
        try {
            // The control is held across every read and the final save, and the finally block
            // releases it even when a query or the save throws.
            ctrlStrategy = ConcurrencyCtrlUtil.addCtrl("im_saloutbill", "feesharedispose", saloutIds, true);
            /*
                1. 发运单+费用分摊记录
             */
            // 按发运单分录汇总分摊金额并记录金额精度
            QFilter feeFilter = new QFilter("entry.billid", QCP.in, saloutIds);
            // Only fee-share entries whose shipment bill and shipment entry are both among the
            // requested ids are read.
            feeFilter.and(new QFilter("entry.billentryid", QCP.in, saloutEntryIds));
            Map<Long, BigDecimal> saloutEntryIdAndShareAmtSum = new HashMap<>(8);
            Map<Long, Integer> saloutEntryIdAndPrecision = new HashMap<>(8);
            Set<Long> feeShareRecordEntryIdsTemp = new HashSet<>(8);

            try (DataSet feeShareRecords = QueryServiceHelper.queryDataSet("PerformanceCostsDisposeVerifyECService-1",
                    "cal_sale_feeshare_record",
                    "id,entry.id,entry.billid,entry.billentryid,entry.curwfamount,entry.currencyfield.amtprecision"
                    ,new QFilter[]{feeFilter}, "sharedate desc", -1)){

                for (Row feeShareRecord : feeShareRecords) {
                    // Every fee-share entry id read here is remembered so the supplementary
                    // fee-share query can skip it and not add the same amount twice.
                    feeShareRecordEntryIdsTemp.add(feeShareRecord.getLong("entry.id"));
                    Long saloutEntryId = feeShareRecord.getLong("entry.billentryid");
                    if (saloutEntryIds.contains(saloutEntryId)) {
                        BigDecimal shareAmt = feeShareRecord.getBigDecimal("entry.curwfamount");
                        saloutEntryIdAndShareAmtSum.merge(saloutEntryId, shareAmt, BigDecimal::add);

                        // A currency precision of zero falls back to the scale of the share amount
                        // itself, so 12.50 gives 2. With several rows for one entry, the last row
                        // read sets the precision, and that is the oldest because rows come
                        // sharedate descending.
                        int precision = feeShareRecord.getInteger("entry.currencyfield.amtprecision");
                        if (precision == 0) {
                            precision = shareAmt.scale();
                        }
                        saloutEntryIdAndPrecision.put(saloutEntryId, precision);
                    }
                }
            }

            logger.info("PerformanceCostsDisposeVerifyECService.saloutEntryIdAndShareAmtSum.1:"+saloutEntryIdAndShareAmtSum
                    +", saloutEntryIdAndPrecision.1:"+ saloutEntryIdAndPrecision
                    +", feeShareRecordEntryIdsTemp.1:"+ feeShareRecordEntryIdsTemp);
            /*
                2. 核销记录
                包括出库和退货的核销关系
             */
            Set<String> verifyRelations = new HashSet<>(2);
            verifyRelations.add("arsalout");
            verifyRelations.add("arsalreturn");
            // Only records of the shipment-out and sales-return relations on the requested revenue
            // bills and entries are read, and only those whose e_iswrittenoff and e_hadwrittenoff
            // flags are both false.
            QFilter verifyFilter = new QFilter("verifyrelation", QCP.in, verifyRelations);
            verifyFilter.and(new QFilter("entry.e_billid", QCP.in, revcfmIds));
            verifyFilter.and(new QFilter("entry.e_billentryid", QCP.in, revcfmEntryIds));
            verifyFilter.and(new QFilter("entry.e_iswrittenoff",QCP.equals, false));
            verifyFilter.and(new QFilter("entry.e_hadwrittenoff",QCP.equals, false));

            // When occupying (isReserve false), the passed verification records are excluded so
            // their quantities are not counted. When reserving, they stay in the result.
            if(!isReserve){
                verifyFilter.and(new QFilter("id",QCP.not_in,verifyRecordIds));
            }

            // 与收入确认单分录相关的核销记录：按发运单分录+收入确认单分录汇总
            // 获取信息包括：核销基本数量、基本数量、发运单分录分摊金额
            Map<String, ExpenseVO> expenseVOMap = new HashMap<>(8);
            // Holds the base quantity per shipment entry that has not yet been consumed. It starts
            // at the record's baseqty and is reduced in steps 3 and 4.
            Map<Long, BigDecimal> saloutEntryIAndRemainBaseQty = new HashMap<>(8);
            Set<Long> verifyRecordEntryIdsTemp = new HashSet<>(8);
            Set<Long> saloutIdsTemp = new HashSet<>(8);
            Set<Long> saloutEntryIdsTemp = new HashSet<>(8);
            // Records are read newest verifydate first. When several rows share a shipment entry,
            // the baseqty stored below comes from the last row read.
            try (DataSet verifyRecords = QueryServiceHelper.queryDataSet("PerformanceCostsDisposeVerifyECService-2",
                    "cal_salwfrecord",
                    "id,billid,billentryid,verifybaseqty,baseqty,entry.id,entry.e_billentryid,entry.e_billid"
                    ,new QFilter[]{verifyFilter}, "verifydate desc", -1)){
                for (Row verifyRecord : verifyRecords) {
                    // 分录ID
                    verifyRecordEntryIdsTemp.add(verifyRecord.getLong("entry.id"));
                    // 发运单ID
                    saloutIdsTemp.add(verifyRecord.getLong("billid"));
                    // 发运单分录ID
                    saloutEntryIdsTemp.add(verifyRecord.getLong("billentryid"));
                    // 收入确认单分录ID
                    Long revcfmEntryId = verifyRecord.getLong("entry.e_billentryid");
                    // 发运单分录ID
                    Long saloutEntryId = verifyRecord.getLong("billentryid");
                    // 核销基本数量
                    BigDecimal verifyBaseQty = verifyRecord.getBigDecimal("verifybaseqty");
                    // 基本数量
                    BigDecimal baseQty = verifyRecord.getBigDecimal("baseqty");

                    // Rows are grouped by shipment entry and revenue entry. Verified base
                    // quantities for the same pair are added together, while bill base quantity
                    // and fee-share total are overwritten by each row. For example, records of 3
                    // and 2 on key 101_501 give a verifyBaseQty of 5.
                    String key = saloutEntryId+"_"+revcfmEntryId;
                    ExpenseVO vo = expenseVOMap.getOrDefault(key, new ExpenseVO());
                    vo.setSaloutEntryId(saloutEntryId);
                    vo.setVerifyBaseQty(verifyBaseQty.add(vo.getVerifyBaseQty()));
                    vo.setBillBaseQty(baseQty);
                    vo.setRevcfmEntryId(revcfmEntryId);
                    // This reads the sum as it stands now, before the supplementary query below
                    // adds to saloutEntryIdAndShareAmtSum. A pair left without a sum here is given
                    // one once the supplementary amounts have been added.
                    vo.setShareAmtLocalSum(saloutEntryIdAndShareAmtSum.get(saloutEntryId));
                    expenseVOMap.put(key, vo);

                    saloutEntryIAndRemainBaseQty.put(saloutEntryId, baseQty);
                }
            }
            logger.info("PerformanceCostsDisposeVerifyECService.expenseVOMap.2:"+expenseVOMap
                    +", saloutEntryIAndRemainBaseQty.2:"+saloutEntryIAndRemainBaseQty
                    +", revcfmIds.2:"+revcfmIds
                    +", revcfmEntryIds.2:"+revcfmEntryIds
                    +", verifyRecordEntryIdsTemp.2:"+verifyRecordEntryIdsTemp);

            // 补充费用分摊记录
            QFilter filterForRevcfm = new QFilter("entry.billid", QCP.in, saloutIdsTemp);
            filterForRevcfm.and(new QFilter("entry.billentryid", QCP.in, saloutEntryIdsTemp));
            // Reloads fee shares for every shipment entry found in the verification records, which
            // can include entries outside the requested saloutEntryIds.
            try (DataSet feeShareRecordsByRevcfm = QueryServiceHelper.queryDataSet("PerformanceCostsDisposeVerifyECService-3",
                    "cal_sale_feeshare_record",
                    "id,entry.id,entry.billid,entry.billentryid,entry.curwfamount,entry.currencyfield.amtprecision"
                    ,new QFilter[]{filterForRevcfm}, "sharedate desc", -1)){
                for (Row feeShareRecord : feeShareRecordsByRevcfm) {
                    Long entryId = feeShareRecord.getLong("entry.id");
                    // Entries already summed in step 1 are skipped, so each fee-share amount
                    // enters the total once.
                    if (feeShareRecordEntryIdsTemp.contains(entryId)) {
                        continue;
                    }
                    Long saloutEntryId = feeShareRecord.getLong("entry.billentryid");
                    BigDecimal shareAmt = feeShareRecord.getBigDecimal("entry.curwfamount");
                    saloutEntryIdAndShareAmtSum.merge(saloutEntryId, shareAmt, BigDecimal::add);

                    int precision = feeShareRecord.getInteger("entry.currencyfield.amtprecision");
                    if (precision == 0) {
                        precision = shareAmt.scale();
                    }
                    saloutEntryIdAndPrecision.put(saloutEntryId, precision);
                }
            }


            for (ExpenseVO vo : expenseVOMap.values()) {
                if (vo.getShareAmtLocalSum() == null) {
                    vo.setShareAmtLocalSum(saloutEntryIdAndShareAmtSum.get(vo.getSaloutEntryId()));
                }
            }

            // 同一发运单分录下不在上面结果中的其他核销记录
            QFilter filterForSalBill = new QFilter("entry.id", QCP.not_in, verifyRecordEntryIdsTemp);
            // Collects the other verification records on the same shipment bills and entries,
            // excluding by entry id those already grouped. The split can then account for every
            // revenue entry that consumes each shipment entry. The same relation and flag
            // conditions apply.
            filterForSalBill.and(new QFilter("billid", QCP.in, saloutIdsTemp));
            filterForSalBill.and(new QFilter("billentryid", QCP.in, saloutEntryIdsTemp));
            filterForSalBill.and(new QFilter("verifyrelation", QCP.in, verifyRelations));
            filterForSalBill.and(new QFilter("entry.e_iswrittenoff",QCP.equals, false));
            filterForSalBill.and(new QFilter("entry.e_hadwrittenoff",QCP.equals, false));

            if(!isReserve){
                filterForSalBill.and(new QFilter("id",QCP.not_in,verifyRecordIds));
            }
            try (DataSet verifyRecordsForSalBill = QueryServiceHelper.queryDataSet("PerformanceCostsDisposeVerifyECService-4",
                    "cal_salwfrecord",
                    "id,billid,billentryid,verifybaseqty,baseqty,entry.e_billentryid,entry.e_billid"
                    ,new QFilter[]{filterForSalBill}, "verifydate desc", -1)){
                for (Row verifyRecord : verifyRecordsForSalBill) {
                    // 发运单分录ID
                    Long saloutEntryId = verifyRecord.getLong("billentryid");
                    // 核销基本数量
                    BigDecimal verifyBaseQty = verifyRecord.getBigDecimal("verifybaseqty");
                    // 基本数量
                    BigDecimal baseQty = verifyRecord.getBigDecimal("baseqty");
                    // 收入确认单分录ID
                    Long revcfmEntryId = verifyRecord.getLong("entry.e_billentryid");

                    String key = saloutEntryId+"_"+revcfmEntryId;
                    // Pairs met here mostly belong to revenue entries outside the request. They
                    // read the fee-share total after the supplementary amounts have been added.
                    ExpenseVO vo = expenseVOMap.getOrDefault(key, new ExpenseVO());
                    vo.setSaloutEntryId(saloutEntryId);
                    vo.setVerifyBaseQty(verifyBaseQty.add(vo.getVerifyBaseQty()));
                    vo.setBillBaseQty(baseQty);
                    vo.setRevcfmEntryId(revcfmEntryId);
                    vo.setShareAmtLocalSum(saloutEntryIdAndShareAmtSum.get(saloutEntryId));
                    expenseVOMap.put(key, vo);

                    saloutEntryIAndRemainBaseQty.put(saloutEntryId, baseQty);
                }
            }

            /*
                3. 先扣减其他收入确认单分录占用的数量和分摊金额
             */
            logger.info("PerformanceCostsDisposeVerifyECService.expenseVOMap.3:"+expenseVOMap
                    +", saloutEntryIAndRemainBaseQty.3:"+saloutEntryIAndRemainBaseQty);
            Collection<ExpenseVO> values = expenseVOMap.values();
            Map<Long, BigDecimal> revcfmEntryIdAndCosts = new HashMap<>(8);
            // Step 3: revenue entries outside the request consume quantity and fee share first.
            // The values come from a HashMap, so iteration order, and with it which pair receives
            // the final remainder, is not fixed.
            for(ExpenseVO value : values){
                Long saloutEntryId = value.getSaloutEntryId();
                Long revcfmEntryId = value.getRevcfmEntryId();

                // 本次处理的收入确认单分录留到下一步计算
                if(revcfmEntryIds.contains(revcfmEntryId)){
                    continue;
                }

                BigDecimal shareAmtSum = value.getShareAmtLocalSum();
                BigDecimal verifyBaseQty = value.getVerifyBaseQty();
                BigDecimal billBaseQty = value.getBillBaseQty();

                BigDecimal remainBaseQty = saloutEntryIAndRemainBaseQty.get(saloutEntryId);
                BigDecimal remainShareAmt = saloutEntryIdAndShareAmtSum.get(saloutEntryId);
                // A shipment entry with no fee-share row has no remaining amount and is skipped
                // without reducing its quantity.
                if(remainBaseQty == null || remainShareAmt == null){
                    continue;
                }
                BigDecimal costs ;
                // When this pair verifies exactly the remaining quantity, it takes the whole
                // remaining amount, which absorbs the amounts lost to rounding down earlier.
                if(remainBaseQty.compareTo(verifyBaseQty) == 0){
                    costs = remainShareAmt;
                    logger.info("PerformanceCostsDisposeVerifyECService.lasttemp.revcfmEntryId:"+revcfmEntryId
                            +"\ncosts:"+costs);
                }else{
                    // The unboxing needs a recorded precision. One exists whenever a share sum
                    // exists, because both maps are filled together.
                    int precision = saloutEntryIdAndPrecision.get(saloutEntryId);
                    // Proportional cost is shareAmtSum × verifyBaseQty / billBaseQty, rounded
                    // down. For example, 100.00 × 1 / 3 at precision 2 gives 33.33, leaving 66.67
                    // and quantity 2. A zero billBaseQty throws ArithmeticException.
                    costs = shareAmtSum.multiply(verifyBaseQty).divide(billBaseQty, precision, RoundingMode.DOWN);
                }
                saloutEntryIAndRemainBaseQty.put(saloutEntryId, remainBaseQty.subtract(verifyBaseQty));
                saloutEntryIdAndShareAmtSum.put(saloutEntryId, remainShareAmt.subtract(costs));
            }


            logger.info("PerformanceCostsDisposeVerifyECService.processtemp.saloutEntryIAndRemainBaseQty:"+saloutEntryIAndRemainBaseQty
            +", saloutEntryIdAndShareAmtSum:"+saloutEntryIdAndShareAmtSum);
            /*
                4. 计算本次收入确认单分录承担的费用
             */
            for(ExpenseVO value : values){
                // Step 4 applies the same split to the requested revenue entries, starting from
                // what step 3 left. Costs from several shipment entries add up per revenue entry.
                Long saloutEntryId = value.getSaloutEntryId();
                Long revcfmEntryId = value.getRevcfmEntryId();

                // 只处理本次传入的收入确认单分录
                if(!revcfmEntryIds.contains(revcfmEntryId)){
                    continue;
                }

                BigDecimal shareAmtSum = value.getShareAmtLocalSum();
                BigDecimal verifyBaseQty = value.getVerifyBaseQty();
                BigDecimal billBaseQty = value.getBillBaseQty();
                BigDecimal remainBaseQty = saloutEntryIAndRemainBaseQty.get(saloutEntryId);
                BigDecimal remainShareAmt = saloutEntryIdAndShareAmtSum.get(saloutEntryId);
                if(remainBaseQty == null || remainShareAmt == null){
                    continue;
                }
                // In the example, a requested entry verifying the last 2 units takes the remaining
                // 66.67. The remainder maps are left unchanged here.
                if(remainBaseQty.compareTo(verifyBaseQty) == 0){
                    // 剩下部分收入承担的费用
                    BigDecimal costs = remainShareAmt;
                    revcfmEntryIdAndCosts.merge(revcfmEntryId, costs, BigDecimal::add);
                    continue;
                }

                int precision = saloutEntryIdAndPrecision.get(saloutEntryId);
                // 该条核销记录收入承担的费用
                BigDecimal costs = shareAmtSum.multiply(verifyBaseQty).divide(billBaseQty, precision, RoundingMode.DOWN);
                // Otherwise this entry's rounded-down share is added, and both remainders drop so
                // that later pairs on the same shipment entry split what is left.
                revcfmEntryIdAndCosts.merge(revcfmEntryId, costs, BigDecimal::add);

                saloutEntryIAndRemainBaseQty.put(saloutEntryId, remainBaseQty.subtract(verifyBaseQty));
                saloutEntryIdAndShareAmtSum.put(saloutEntryId, remainShareAmt.subtract(costs));
            }

            // 更新收入确认单
            DynamicObject[] revcfmBills = BusinessDataServiceHelper.load("ar_revcfmbill",
                    "id,entry.id,entry.e_performancecosts",
                    new QFilter[]{new QFilter("id", QCP.in, revcfmIds)});

            // If no revenue bill loads, nothing is saved, and the finally block still releases the
            // control.
            if(revcfmBills == null || revcfmBills.length < 1){
                return null;
            }
            logger.info("PerformanceCostsDisposeVerifyECService.revcfmEntryIdAndCosts:"+revcfmEntryIdAndCosts);
            for(DynamicObject revcfmBill: revcfmBills){
                DynamicObjectCollection entries = revcfmBill.getDynamicObjectCollection("entry");
                for(DynamicObject entry: entries){
                    Long entryId = entry.getLong("id");
                    // Only requested entries are changed. A requested entry with no computed cost
                    // is set to zero, so any earlier value is overwritten.
                    if(revcfmEntryIds.contains(entryId)){
                        BigDecimal costs = revcfmEntryIdAndCosts.get(entryId);
                        if(costs != null){
                            entry.set("e_performancecosts", costs);
                        }else{
                            // 没有算出该分录的费用则更新为0
                            entry.set("e_performancecosts", BigDecimal.ZERO);
                        }
                    }
                }
            }
            // All loaded bills are saved in one call while the shipment control is still held.
            SaveServiceHelper.save(revcfmBills);
        }finally {
            if(ctrlStrategy != null) {
                ctrlStrategy.releaseCtrl();
            }
        }
        logger.info("PerformanceCostsDisposeVerifyECService.end");
        // Returns null both here and on the early exits, so callers get no response object from
        // this service.
        return null;
    }
}
