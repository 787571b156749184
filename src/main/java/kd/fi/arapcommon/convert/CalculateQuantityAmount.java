/*
 * Works out, for each selected ar_busbill entry, how much quantity, tax, amount with tax and
 * amount without tax can still be pushed, then writes those values onto the converted target rows.
 * beforeBuildRowCondition queries the source entries in batches and sums the amounts already
 * carried onto linked sim_original_bill entries. It takes the tightest remaining balance for each
 * figure, stores the results in calculateResult and filters out entries whose quantity comes to
 * zero. afterConvert reads calculateResult, so it relies on beforeBuildRowCondition having run
 * first on the same instance. Source entries named in the noRecalculateSrcEntryIds option get only
 * their quantity overwritten.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;

public class CalculateQuantityAmount extends AbstractConvertPlugIn {
    /**
     * Keyed by source entry id; each inner map always holds "quantity", "tax", "recamount" and
     * "amount". Filled in beforeBuildRowCondition and read in afterConvert. It is never cleared,
     * so results build up across calls on one instance.
     */
    private Map<Long, Map<String, BigDecimal>> calculateResult = new HashMap<>(16);// key:分录id,value(计算结果Map<字段标识,值>)
    /**
     * Values are always the string "true", filled by buildNoRecalculateInfo; an id that is absent
     * is read as "false" in afterConvert.
     */
    private final Map<Long, String> noRecalculateSrcEntryIdMap = new HashMap<>(8);// 不重新计算金额的源单分录id

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // 逐分录计算暂估应收单可下推的数量、金额、税额，并过滤掉计算后数量为0的分录
        List<Long> filterEntryIds = new ArrayList<>(16);// 计算后数量为0,需要过滤的分录行
        // 获取选择的暂估单据
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        List<Long> busBillIds = new ArrayList<>(16);
        List<Long> busEntryIds = new ArrayList<>(16);
        for (ListSelectedRow row : selectedRows) {
            // Assumes the selected row's primary key is a Long; any other type fails the cast.
            busBillIds.add((Long) row.getPrimaryKeyValue());
        }
        // 分批查询(查询暂估应收单-数量、金额、税率和单价等相关属性)
        int batchSize = 1000;
        String busBillSelector = "id,payproperty.isbasedonamt,entry.id,entry.e_amount,entry.e_quantity,entry.e_recamount,entry.e_unwoffqty,entry.e_unwoffamt,entry.e_unwoffnotaxamt,entry.e_uninvoicedqty,entry.e_uninvoicedamt,entry.e_uninvnotaxamt,entry.e_unrelateinvqty,entry.e_unrelateinvamt,entry.e_taxrate,entry.e_actunitprice,entry.e_ispresent";
        DataSet srcBusBills = null;
        for (int i = 0; i < busBillIds.size(); i += batchSize) {
            // The sublist is copied into its own list for each batch of up to 1000 ids; for
            // example, 2500 ids give batches 0–999, 1000–1999 and 2000–2499, whose results are
            // joined with union.
            List<Long> subBillIds = new ArrayList<>(busBillIds.subList(i, Math.min(i + batchSize, busBillIds.size())));
            DataSet batchBills = QueryServiceHelper.queryDataSet("calculateamt", "ar_busbill", busBillSelector,
                    new QFilter[]{new QFilter("id", "in", subBillIds)}, null);
            // 合并结果
            srcBusBills = (srcBusBills == null) ? batchBills : srcBusBills.union(batchBills);
        }
        // 没有单据id时未分批查询，直接查询一次
        if (srcBusBills == null) {
            // With no selected ids the loop never runs, so one query is still made here; this
            // keeps srcBusBills non-null for the loops that follow.
            srcBusBills = QueryServiceHelper.queryDataSet("calculateamt", "ar_busbill", busBillSelector,
                    new QFilter[]{new QFilter("id", "in", busBillIds)}, null);
        }
        // Reads from a copy so that srcBusBills can still be iterated by the per-row calculation
        // further down.
        for (Row row : srcBusBills.copy()) {
            busEntryIds.add(row.getLong("entry.id"));
        }
        // 下游分录id为key，暂估应收单分录id为value
        Map<Long, Long> simToBusEntryIdMap = new HashMap<>(16);
        List<Long> simBillEntryIds = new ArrayList<>(16);
        // Maps each ar_busbill entry id to the ids of the sim_original_bill entries linked to it.
        Map<Long, List<Long>> targetSimMap = BOTPNewHelper.loadNearTargetRowIds("ar_busbill", "entry", busBillIds.toArray(new Long[0]), busEntryIds.toArray(new Long[0]), "sim_original_bill");// 暂估应收单分录关联的下游sim_original_bill分录
        // 反向映射到暂估应收单分录id
        for (Map.Entry<Long, List<Long>> entrySet : targetSimMap.entrySet()) {
            List<Long> tempEntryIds = entrySet.getValue();
            simBillEntryIds.addAll(tempEntryIds);
            for (Long id : tempEntryIds) {
                // If the same sim_original_bill entry appears under two source entries, the later
                // key overwrites the earlier one.
                simToBusEntryIdMap.put(id, entrySet.getKey());
            }
        }
        Map<Long, BigDecimal> busRelInvAmtMap = new HashMap<>(16);
        // 查询下游sim_original_bill分录的金额
        String simBillSelector = "sim_original_bill_item.id,sim_original_bill_item.amount";
        DataSet simBills = null;
        for (int i = 0; i < simBillEntryIds.size(); i += batchSize) {
            List<Long> subEntryIds = new ArrayList<>(simBillEntryIds.subList(i, Math.min(i + batchSize, simBillEntryIds.size())));
            DataSet batchSimBills = QueryServiceHelper.queryDataSet("calculateamt", "sim_original_bill", simBillSelector,
                    new QFilter[]{new QFilter("sim_original_bill_item.id", "in", subEntryIds)}, null);
            simBills = (simBills == null) ? batchSimBills : simBills.union(batchSimBills);
        }
        // 没有分录id时未分批查询，直接查询一次
        if (simBills == null) {
            simBills = QueryServiceHelper.queryDataSet("calculateamt", "sim_original_bill", simBillSelector,
                    new QFilter[]{new QFilter("sim_original_bill_item.id", "in", simBillEntryIds)}, null);
        }
        // 按暂估应收单分录汇总下游已关联的金额
        for (Row row : simBills) {
            Long entryId = row.getLong("sim_original_bill_item.id");// 暂估下游单据分录id
            Long busEntryId = simToBusEntryIdMap.get(entryId);// 映射找到暂估源单分录id
            if (busEntryId == null) {
                continue;
            }
            BigDecimal amount = row.getBigDecimal("sim_original_bill_item.amount");
            // Sums the linked amounts per source entry; for example, linked amounts of 30 and 20
            // give 50.
            busRelInvAmtMap.merge(busEntryId, amount, (a, b) -> b.add(a));
        }
        // 逐行计算
        for (Row row : srcBusBills) {
            Map<String, BigDecimal> entryMap = new HashMap<>(8);
            Long entryId = row.getLong("entry.id");
            // 1、数量:
            BigDecimal busQty = row.getBigDecimal("entry.e_quantity");
            BigDecimal quantity;
            // A null flag counts as false. When the bill is amount-based, the whole entry quantity
            // is used and the remaining-quantity fields are ignored.
            if (row.getBoolean("payproperty.isbasedonamt") != null && row.getBoolean("payproperty.isbasedonamt")) {
                quantity = busQty;
            } else {
                BigDecimal busUnWoffQty = row.getBigDecimal("entry.e_unwoffqty");
                BigDecimal busUnInvoicedQty = row.getBigDecimal("entry.e_uninvoicedqty");
                BigDecimal busUnRelateInvQty = row.getBigDecimal("entry.e_unrelateinvqty");
                // The sign of the full quantity picks the direction. For example, remaining values
                // 10, 6 and 8 give 6. For a negative entry, -10, -6 and -8 give -6, the value
                // closest to zero.
                if (busQty.compareTo(BigDecimal.ZERO) >= 0) {// 正向
                    quantity = findMinValue(busUnWoffQty, busUnInvoicedQty, busUnRelateInvQty);
                } else {// 反向
                    quantity = findMaxValue(busUnWoffQty, busUnInvoicedQty, busUnRelateInvQty);
                }
            }
            entryMap.put("quantity", quantity);
            // 2、税额：=数量*单价*税率
            BigDecimal taxRate = row.getBigDecimal("entry.e_taxrate");
            BigDecimal price = row.getBigDecimal("entry.e_actunitprice");
            // Tax is quantity times price times rate / 100, rounded half-up to 10 decimals; for
            // example, 6 × 100 × 13/100 gives 78.0000000000. Dividing by 100 always terminates, so
            // the divide needs no rounding mode.
            BigDecimal tax = quantity.multiply(price).multiply(taxRate.divide(new BigDecimal("100"))).setScale(10, RoundingMode.HALF_UP);
            entryMap.put("tax", tax);
            // 3、含税金额
            BigDecimal recamount = row.getBigDecimal("entry.e_recamount");
            BigDecimal unwoffamt = row.getBigDecimal("entry.e_unwoffamt");
            BigDecimal uninvoicedamt = row.getBigDecimal("entry.e_uninvoicedamt");
            BigDecimal unrelateinvamt = row.getBigDecimal("entry.e_unrelateinvamt");
            // The direction for the amount with tax follows the sign of the entry's full amount
            // with tax, not the sign of the quantity.
            if (recamount.compareTo(BigDecimal.ZERO) >= 0) {// 正向
                entryMap.put("recamount", findMinValue(unwoffamt, uninvoicedamt, unrelateinvamt));
            } else {// 反向
                entryMap.put("recamount", findMaxValue(unwoffamt, uninvoicedamt, unrelateinvamt));
            }
            // 4、不含税金额
            BigDecimal amount = row.getBigDecimal("entry.e_amount");
            BigDecimal unwoffnotaxamt = row.getBigDecimal("entry.e_unwoffnotaxamt");
            BigDecimal uninvnotaxamt = row.getBigDecimal("entry.e_uninvnotaxamt");
            // 扣除下游已关联金额后的不含税金额
            BigDecimal unrelateinvnotaxamt = amount.subtract(busRelInvAmtMap.getOrDefault(entryId, BigDecimal.ZERO));
            if (amount.compareTo(BigDecimal.ZERO) >= 0) {// 正向
                entryMap.put("amount", findMinValue(unwoffnotaxamt, uninvnotaxamt, unrelateinvnotaxamt));
            } else {// 反向
                entryMap.put("amount", findMaxValue(unwoffnotaxamt, uninvnotaxamt, unrelateinvnotaxamt));
            }
            calculateResult.put(entryId, entryMap);
        }
        // 剔除计算后数量为0的分录
        for (Map.Entry<Long, Map<String, BigDecimal>> entrySet : calculateResult.entrySet()) {
            Long entryId = entrySet.getKey();
            Map<String, BigDecimal> busEntryInfo = entrySet.getValue();
            BigDecimal quantity = busEntryInfo.get("quantity");
            // compareTo is used so that 0.00 and 0 both count as zero quantity.
            if (quantity.compareTo(BigDecimal.ZERO) == 0) {// 数量为0
                filterEntryIds.add(entryId);
            }
        }
        List<QFilter> custQFilters = e.getCustQFilters();
        // The same exclusion is set both as the filter expression text and as a QFilter in the
        // custom filter list.
        QFilter filter = new QFilter("entry.id", "not in", filterEntryIds);
        e.setCustFilterExpression(filter.toString());// 筛选公式
        custQFilters.add(filter);
        // 设置过滤提示信息
        String desc = ResManager.loadKDString(
                "可能的原因：1.暂估应收单已全部冲回；2.暂估应收单已全额下推财务应收单；3.暂估应收单已全额下推开票申请单。",
                "CalculateQuantityAmount_0", "fi-arapcommon");
        // This message explains why an entry may have been dropped by the zero-quantity filter.
        e.setCustFilterDesc(desc);
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // 读取不重新计算金额的源单分录id
        buildNoRecalculateInfo();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // The target main type's name is used as the key into the map of generated entities.
        String targetEntityNumber = this.getTgtMainType().getName();
        Map<String, List<ExtendedDataEntity>> extDataEntityMap = entitySet.getExtDataEntityMap();// 按实体标识分组的目标单据
        List<ExtendedDataEntity> entitys = extDataEntityMap.get(targetEntityNumber);// 目标单据
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                DynamicObjectCollection entrylk = row.getDynamicObjectCollection("entry_lk");
                if (ObjectUtils.isEmpty(entrylk)) {
                    continue;// 没有来源关联，不处理数量等
                }
                // Only the first link row is read, and its source entry id is cast to Long.
                Long srcEntryId = (Long) entrylk.get(0).get("entry_lk_sid");// 源单分录id
                Map<String, BigDecimal> srcEntryInfo = calculateResult.get(srcEntryId);
                // Rows whose source entry has no computed result keep the values produced by the
                // conversion.
                if (srcEntryInfo == null) {
                    continue;
                }
                row.set("e_quantity", srcEntryInfo.get("quantity"));// 数量
                // The quantity is always written first; the flag only decides whether the amounts
                // and tax are overwritten too.
                String noRecalculate = noRecalculateSrcEntryIdMap.getOrDefault(srcEntryId, "false");
                if ("true".equals(noRecalculate)) {
                    continue;// 只回写数量，不覆盖金额
                }
                row.set("e_amount", srcEntryInfo.get("amount"));// 不含税金额
                row.set("e_recamount", srcEntryInfo.get("recamount"));// 含税金额
                row.set("e_tax", srcEntryInfo.get("tax"));// 税额
            }
        }
    }

    /**
     * Parses the noRecalculateSrcEntryIds option variable as a JSON list and flags each id in it.
     * If the variable is missing or empty, nothing is added.
     */
    private void buildNoRecalculateInfo() {
        Map<String, String> variables = this.getOption().getVariables();
        String noRecalculateSrcEntryIds = variables.get("noRecalculateSrcEntryIds");
        if (!ObjectUtils.isEmpty(noRecalculateSrcEntryIds)) {
            List<Long> noRecalculateSrcEntryIdList = (List<Long>) SerializationUtils.fromJsonString(noRecalculateSrcEntryIds, List.class);
            for (Long entryId : noRecalculateSrcEntryIdList) {
                noRecalculateSrcEntryIdMap.put(entryId, "true");
            }
        }
    }

    /**
     * 找到三个BigDecimal中的最小值，确保不小于零
     *
     * @param first  第一个BigDecimal值
     * @param second 第二个BigDecimal值
     * @param third  第三个BigDecimal值
     * @return 三个值中的最小值，如果最小值小于零，则返回零
     */
    private BigDecimal findMinValue(BigDecimal first, BigDecimal second, BigDecimal third) {
        // 初始化最小值为第一个值
        BigDecimal result = first;
        // 比较第二个值和当前最小值
        if (result.compareTo(second) > 0) {
            result = second;
        }
        // 比较第三个值和当前最小值
        if (result.compareTo(third) > 0) {
            result = third;
        }
        // 如果最小值小于零，则返回零
        if (result.compareTo(BigDecimal.ZERO) <= 0) {
            // For example, (5, -2, 3) gives a minimum of -2, which becomes 0, so a forward entry
            // never yields a negative value.
            result = BigDecimal.ZERO;
        }
        // 返回三个值中的最小值
        return result;
    }

    /**
     * 找到三个BigDecimal中的最大值，确保不大于零
     *
     * @param first  第一个BigDecimal值
     * @param second 第二个BigDecimal值
     * @param third  第三个BigDecimal值
     * @return 三个值中的最大值，如果最大值大于等于零，则返回零
     */
    private BigDecimal findMaxValue(BigDecimal first, BigDecimal second, BigDecimal third) {
        // 初始化最大值为第一个值
        BigDecimal result = first;
        // 比较第二个值和当前最大值
        if (result.compareTo(second) < 0) {
            result = second;
        }
        // 比较第三个值和当前最大值
        if (result.compareTo(third) < 0) {
            result = third;
        }
        // 如果最大值大于等于零，则返回零
        if (result.compareTo(BigDecimal.ZERO) >= 0) {
            // For example, (-5, 2, -3) gives a maximum of 2, which becomes 0, so a reverse entry
            // never yields a positive value.
            result = BigDecimal.ZERO;
        }
        // 返回三个值中的最大值
        return result;
    }
}
