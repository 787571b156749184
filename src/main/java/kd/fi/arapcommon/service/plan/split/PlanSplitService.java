/*
 * Splits a bill's price-tax totals, in original and local currency, into repayment plan rows. The
 * constructor reads the bill's field names from its BillModel and fixes the list of grouping
 * dimensions. execute() first groups the detail rows by the values of those dimensions and sums
 * their totals. It then splits each group by one of three sources: the bill's payment condition;
 * the payment plans of the sales or purchase orders the rows point to as core bills; or nothing,
 * which keeps the group whole at the basic date. In each split, every row except the last is
 * rounded and the last row takes the remainder.
 */
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.plugin.ArApConvert.helper.PayDimensionHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.plan.split.entity.ConditionInfo;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.DimensionValue;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.ConditionServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 还款计划算法
 */

@SdkDeprecated
public class PlanSplitService implements IPlanSplitService {

    /**
     * Logs which split path was taken so that a plan can be traced afterwards.
     */
    private static final Log logger = LogFactory.getLog(PlanSplitService.class);

    /**
     * Prefix of every group key, and the sole key of the one group built from head totals when
     * there are no dimensions.
     */
    private static final String DIMENSIONKEY_PREIX = "dimensionkeyPreix";

    /**
     * 单据DynamicObject
     */
    private final DynamicObject finBill;
    /**
     * 拆分分录维度字段，组成map的key的字段
     */
    private final List<String> dimensions;
    /**
     * 单据的实体标识
     */
    private final String entityName;
    /**
     * 单据的明细分录
     */
    private final String detailEntryName;
    /**
     * 单据的明细分录价税合计原币
     */
    private final String detailPriceTaxTotalName;
    /**
     * 单据的明细分录价税合计本币
     */
    private final String detailPriceTaxTotalLocalName;
    /**
     * 单据的价税合计原币
     */
    private final String priceTaxTotalName;

    /**
     * 单据的价税合计本币
     */
    private final String priceTaxTotalLocalName;
    /**
     * 单据的付款条件
     */
    private final String paycondName;

    /**
     * Starts from the scheme's dimension fields, or from an empty list when no scheme is given,
     * and then adjusts that list. When the bill has a pay dimension, the list is cleared. It is
     * refilled with the four core bill fields (only if splitting by core bill is enabled) followed
     * by the mapped pay dimension fields, in the order the mapping returns them. Without a pay
     * dimension, the core bill fields are appended only if splitting by core bill is enabled and
     * either plan settlement or material split is allowed.
     */
    public PlanSplitService(DynamicObject finBill, DynamicObject scheme) {
        this.finBill = finBill;
        this.entityName = finBill.getDataEntityType().getName();
        final BillModel billModel = BillModelFactory.getModel(entityName);
        this.detailEntryName = billModel.ENTRY;
        this.detailPriceTaxTotalName = billModel.E_PRICETAXTOTAL;
        this.detailPriceTaxTotalLocalName = billModel.E_PRICETAXTOTALLOC;
        this.priceTaxTotalName = billModel.HEAD_PRICETAXTOTAL;
        this.priceTaxTotalLocalName = billModel.HEAD_PRICETAXTOTALLOC;
        this.paycondName = billModel.HEAD_PAYCOND;
        if (scheme != null) {
            this.dimensions = PlanSplitSchemeServiceHelper.getDimensionsByScheme(scheme);
        } else {
            this.dimensions = new ArrayList<>(8);
        }

        // 是否启用应收应付还款计划结算
        boolean isPlanSettle = SystemParameterHelper.isPlanSettle(finBill.getLong("org.id"), "ar_finarbill".equals(this.entityName));
        // 是否支持生成物料明细的核心单据字段
        boolean allowMaterialSplitPlanEntry = PlanSplitServiceHelper.allowMaterialSplitPlanEntry();
        // A pay dimension takes priority over both the scheme and the plan-settlement setting,
        // which is why the list is cleared first.
        boolean hasPayDimension = PayDimensionHelper.hasPayDimension(finBill);
        if (hasPayDimension) {
            dimensions.clear();
            if (PlanSplitServiceHelper.isSplitByCoreBill()) {
                dimensions.add(billModel.E_COREBILLTYPE);
                dimensions.add(billModel.E_COREBILLNO);
                dimensions.add(billModel.E_COREBILLID);
                dimensions.add(billModel.E_CONBILLNUMBER);
            }
            final Long payDimensionId = PayDimensionHelper.getPayDimensionId(finBill);
            PayDimensionHelper.DimFieldMappingResult dimFieldMapping = PayDimensionHelper.getDimFieldMapping(entityName, payDimensionId);
            LinkedHashMap<String, String> payDimMappings = PayDimensionHelper.buildDimensionMappings(dimFieldMapping);
            // Only the keys of the mapping become dimensions, so grouping uses the bill's own
            // detail field names.
            dimensions.addAll(payDimMappings.keySet());
        } else {
            if (isPlanSettle) {
                if (PlanSplitServiceHelper.isSplitByCoreBill()) {
                    dimensions.add(billModel.E_COREBILLTYPE);
                    dimensions.add(billModel.E_COREBILLNO);
                    dimensions.add(billModel.E_COREBILLID);
                    dimensions.add(billModel.E_CONBILLNUMBER);
                }
            } else {
                if (allowMaterialSplitPlanEntry) {
                    if (PlanSplitServiceHelper.isSplitByCoreBill()) {
                        dimensions.add(billModel.E_COREBILLTYPE);
                        dimensions.add(billModel.E_COREBILLNO);
                        dimensions.add(billModel.E_COREBILLID);
                        dimensions.add(billModel.E_CONBILLNUMBER);
                    }
                }
            }
        }
    }

    /**
     * Takes the dimension list as given, with none of the scheme, pay dimension or core bill
     * adjustments. The list is stored as passed, so later changes to it by the caller affect
     * grouping.
     */
    public PlanSplitService(DynamicObject finBill, List<String> dimensions) {
        this.finBill = finBill;
        this.entityName = finBill.getDataEntityType().getName();
        final BillModel billModel = BillModelFactory.getModel(entityName);
        this.detailEntryName = billModel.ENTRY;
        this.detailPriceTaxTotalName = billModel.E_PRICETAXTOTAL;
        this.detailPriceTaxTotalLocalName = billModel.E_PRICETAXTOTALLOC;
        this.priceTaxTotalName = billModel.HEAD_PRICETAXTOTAL;
        this.priceTaxTotalLocalName = billModel.HEAD_PRICETAXTOTALLOC;
        this.paycondName = billModel.HEAD_PAYCOND;
        this.dimensions = dimensions;
    }

    /**
     * 1、按照明细根据指定的维度字段进行分组
     * 2、按照付款条件进行分组拆分
     * 3、返回拆分结果集合
     *
     * @return 拆分行结果
     */
    @Override
    @SdkDeprecated
    public List<PlanRowData> execute() {
        // 对明细数据按照维度进行分组
        Map<String, DetailGroupData> detailGroupDataMap = groupDetailEntryByDimension();
        // 对分组数据进行付款条件进一步拆分
        return splitGroupDataByCondition(detailGroupDataMap);
    }

    /**
     * Returns the groups in the order their key first appears among the detail rows. Each group
     * holds its detail row indexes, the dimension values of its first row, and the summed original
     * and local totals. For example, rows keyed A 100, B 50, A 30 give A (id 0, rows 0 and 2,
     * total 130) and B (id 1, row 1, total 50).
     */
    private Map<String, DetailGroupData> groupDetailEntryByDimension() {
        // 明细分组结果
        final Map<String, DetailGroupData> detailGroupDataMap = new LinkedHashMap<>(8);
        // With no dimensions, the detail rows are not read at all. A single group with id 0
        // carries the head totals and has no detail indexes.
        if (dimensions.size() == 0) {
            logger.info("PlanSplitService.groupDetailEntryByDimension no dimension, use head amt");
            DetailGroupData groupData = new DetailGroupData();
            groupData.setSplitDimensionId(0);
            groupData.setPriceTaxTotal(finBill.getBigDecimal(priceTaxTotalName));
            groupData.setPriceTaxTotalLocal(finBill.getBigDecimal(priceTaxTotalLocalName));
            detailGroupDataMap.put(DIMENSIONKEY_PREIX, groupData);
            return detailGroupDataMap;
        }

        // 明细分录集合
        final DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(detailEntryName);
        // 维度数据临时集合
        List<DimensionValue> dimensionValues = new ArrayList<>(dimensions.size());
        // 维度id
        int splitDimensionIndex = 0;
        // 明细行index
        int detailEntryCount = 0;
        // 遍历明细进行分组
        for (DynamicObject detailEntry : detailEntries) {
            // Values are collected in the dimension list's order, so the same values in the same
            // order always build the same key.
            for (String dimensionKey : dimensions) {
                Object value = detailEntry.get(dimensionKey);
                dimensionValues.add(new DimensionValue(dimensionKey, value));
            }
            // 组成key
            StringBuilder keySb = new StringBuilder(DIMENSIONKEY_PREIX);
            for (DimensionValue dimensionValue : dimensionValues) {
                Object value = dimensionValue.getDimensionValue();
                // Referenced objects are keyed by their id, so rows pointing to the same record
                // group together. Any other value, null included, is appended in its text form.
                if (value instanceof DynamicObject) {
                    keySb.append(((DynamicObject) value).getLong("id"));
                } else if (value instanceof String) {
                    keySb.append(value);
                } else {
                    keySb.append(value);
                }
            }
            String key = keySb.toString();
            // 获取key在分组map中是否存在分组记录
            DetailGroupData detailGroupData = detailGroupDataMap.get(key);
            // A new key opens a group whose id is the next sequential number and whose totals
            // start from this row's amounts.
            if (detailGroupData == null) {
                detailGroupData = new DetailGroupData();
                detailGroupData.setSplitDimensionId(splitDimensionIndex);
                List<Integer> detailEntryIndexs = new ArrayList<>(1);
                detailEntryIndexs.add(detailEntryCount);
                detailGroupData.setDetailEntryIndexs(detailEntryIndexs);
                detailGroupData.setDimensionMap(dimensionValues);
                detailGroupData.setPriceTaxTotal(detailEntry.getBigDecimal(detailPriceTaxTotalName));
                detailGroupData.setPriceTaxTotalLocal(detailEntry.getBigDecimal(detailPriceTaxTotalLocalName));
                detailGroupDataMap.put(key, detailGroupData);
                splitDimensionIndex++;
            } else {
                // An existing key only appends this row's index and adds its amounts. The
                // dimension values stored with the group stay those of its first row.
                detailGroupData.getDetailEntryIndexs().add(detailEntryCount);
                detailGroupData.setPriceTaxTotal(detailGroupData.getPriceTaxTotal().add(detailEntry.getBigDecimal(detailPriceTaxTotalName)));
                detailGroupData.setPriceTaxTotalLocal(detailGroupData.getPriceTaxTotalLocal().add(detailEntry.getBigDecimal(detailPriceTaxTotalLocalName)));
            }
            // The same list is refilled on every row, so it is emptied before the next row's
            // values are collected.
            dimensionValues.clear();

            detailEntryCount++;
        }
        return detailGroupDataMap;
    }

    /**
     * Gathers the distinct nonzero core bill ids on the detail rows whose core bill type matches
     * the expected order type. It returns null when there are none, otherwise the loader's map
     * from order id to its condition rows.
     */
    private Map<Long, List<ConditionInfo>> loadCoreBillConditionInfos() {
        logger.info("PlanSplitService.loadCoreBillConditionInfos start, entityName:{}", entityName);
        // 明细分录集合
        final List<DynamicObject> detailEntries = finBill.getDynamicObjectCollection(detailEntryName);
        Set<Long> coreBillIds = new HashSet<>();
        // 应付单按采购订单拆分，其他单据按销售订单拆分
        BillModel billModel = BillModelFactory.getModel(entityName);
        // "ap_finapbill" looks for purchase orders ("pm_purorderbill"); every other entity looks
        // for sales orders ("sm_salorder").
        String detailCoreBillTypeValue = "ap_finapbill".equals(entityName) ? "pm_purorderbill" : "sm_salorder";
        if (detailEntries != null) {
            for (DynamicObject detailEntry : detailEntries) {
                String coreBillType = detailEntry.getString(billModel.E_COREBILLTYPE);
                if (detailCoreBillTypeValue.equals(coreBillType)) {
                    long coreBillId = detailEntry.getLong(billModel.E_COREBILLID);
                    if (coreBillId != 0) {
                        coreBillIds.add(coreBillId);
                    }
                }
            }
        }
        if (coreBillIds.size() == 0) {
            return null;
        }

        // The loader matches the order type chosen above, so the ids passed to it all come from
        // rows of that type.
        ICoreBillLoader coreBillLoader;
        if ("sm_salorder".equals(detailCoreBillTypeValue)) {
            coreBillLoader = new SmSalOrderLoader();
        } else {
            coreBillLoader = new PmPurOrderLoader();
        }
        Map<Long, List<ConditionInfo>> result = coreBillLoader.load(coreBillIds);
        logger.info("PlanSplitService.loadCoreBillConditionInfos end");
        return result;
    }

    /**
     * Returns the plan rows in group order, with the rows of one group kept together.
     */
    private List<PlanRowData> splitGroupDataByCondition(Map<String, DetailGroupData> detailGroupDataMap) {

        // The choice of path rests on whether the head payment condition is set, not on whether it
        // yields any rows.
        DynamicObject condition = finBill.getDynamicObject(paycondName);
        List<PlanRowData> result = new ArrayList<>(detailGroupDataMap.size());
        // 基准日期
        Date basicDate = ConditionServiceHelper.getBasicDate(finBill);
        // Without a payment condition, the basic date is used as the due date unless an order's
        // plan supplies its own dates.
        if (condition == null) {
            // 没有付款条件时，导入的单据取还款计划的最大到期日，晚于基准日期才使用
            String billSrcType = finBill.getString("billsrctype");
            // Only imported bills look at their existing plan entries. The latest due date there
            // replaces the basic date only when it is strictly later.
            if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrcType)) {
                // 还款计划分录集合
                final DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
                Date planDueDate = PlanSplitServiceHelper.getPlanMaxDueDate(planEntries);
                if (planDueDate != null && planDueDate.after(basicDate)) {
                    // 还款计划的到期日晚于基准日期，则基准日期使用还款计划的到期日
                    basicDate = planDueDate;
                }
            }
            // When order plan info is disabled, each group becomes one row at the basic date.
            if (PlanSplitServiceHelper.isLoadOrderPlanInfo()) {
                logger.info("PlanSplitService.splitGroupDataByCondition isLoadOrderPlanInfo is true");
                Map<Long, List<ConditionInfo>> coreBillToConditionInfos = loadCoreBillConditionInfos();
                // A null result (no matching core bill rows) and an empty map (no order with rates
                // totalling 100) both give one row per group at the basic date.
                if (coreBillToConditionInfos == null || coreBillToConditionInfos.size() == 0) {
                    logger.info("PlanSplitService.splitGroupDataByCondition coreBillToConditionInfos is null or size=0 ");
                    for (Map.Entry<String, DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()) {
                        PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                        result.add(planRowData);
                    }
                    return result;
                }
                logger.info("PlanSplitService.splitGroupDataByCondition by coreBillToConditionInfos execute split");

                int precision = getPrecision(finBill);
                int basePrecision = getBasePrecision(finBill);
                String quotation = getQuotation();
                BigDecimal exchange = getExchange();

                // A zero exchange rate is replaced by 1 so that getLocalAmt never divides by zero.
                // A null rate is passed through unchanged.
                if (exchange != null && exchange.compareTo(BigDecimal.ZERO) == 0) {
                    exchange = new BigDecimal(1);
                }
                BigDecimal hundred = new BigDecimal(100);

                BillModel billModel = BillModelFactory.getModel(entityName);
                for (Map.Entry<String, DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()) {
                    DetailGroupData detailGroupData = detailGroupDataEntry.getValue();
                    Object coreBillId = null;
                    if (detailGroupData.getDimensionMap() != null) {
                        coreBillId = detailGroupData.getDimensionMap().get(billModel.E_COREBILLID);
                    }

                    // 核心单据Id为空，则上游单据为空
                    if (coreBillId == null || (long) coreBillId == 0) {
                        PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                        result.add(planRowData);
                        continue;
                    }

                    // 获取该核心单据的付款条件信息
                    List<ConditionInfo> conditionInfos = coreBillToConditionInfos.get(coreBillId);

                    // 核心单据没有付款条件信息，按基准日期生成一行
                    if (conditionInfos == null) {
                        // Orders left out by the loader, such as those whose rates do not total
                        // 100, also give a single row.
                        PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                        result.add(planRowData);
                        continue;
                    }

                    BigDecimal priceTaxTotal = detailGroupData.getPriceTaxTotal();
                    BigDecimal priceTaxTotalLocal = detailGroupData.getPriceTaxTotalLocal();
                    int count = 0;
                    BigDecimal remainAmount = BigDecimal.ZERO;
                    BigDecimal remainAmountLocal = BigDecimal.ZERO;
                    for (ConditionInfo conditionInfo : conditionInfos) {
                        count++;
                        BigDecimal rate = conditionInfo.getRate();
                        // 按照拆分比例设置拆分的分组的金额
                        DetailGroupData groupData = new DetailGroupData();
                        groupData.setDimensionMap(detailGroupData.getDimensionMap());
                        groupData.setDetailEntryIndexs(detailGroupData.getDetailEntryIndexs());
                        groupData.setSplitDimensionId(detailGroupData.getSplitDimensionId());
                        // The last row takes the total minus the rounded rows before it, so each
                        // group's rows always add back to its original and local totals exactly.
                        if (count == conditionInfos.size()) {
                            // 最后一行
                            groupData.setPriceTaxTotal(priceTaxTotal.subtract(remainAmount));
                            groupData.setPriceTaxTotalLocal(priceTaxTotalLocal.subtract(remainAmountLocal));
                        } else {
                            // 保留精度设置
                            BigDecimal dimensionPriceTaxTotal = priceTaxTotal.multiply(rate).divide(hundred, precision, RoundingMode.HALF_UP);
                            // Local amounts come from the rounded original amount and not from the
                            // group's local total. With exchange rate 7 this gives 23.10, 23.10,
                            // and a last row of 70.00 − 46.20 = 23.80.
                            BigDecimal dimensionPriceTaxTotalLocal = getLocalAmt(dimensionPriceTaxTotal, quotation, exchange, basePrecision);
                            remainAmount = remainAmount.add(dimensionPriceTaxTotal);
                            remainAmountLocal = remainAmountLocal.add(dimensionPriceTaxTotalLocal);
                            groupData.setPriceTaxTotal(dimensionPriceTaxTotal);
                            groupData.setPriceTaxTotalLocal(dimensionPriceTaxTotalLocal);
                        }
                        Date dueDate = conditionInfo.getDueDate();
                        // An order plan row with no pay date falls back to the basic date.
                        if (dueDate == null) {
                            dueDate = basicDate;
                        }
                        PlanRowData planRowData = new PlanRowData(groupData, rate, dueDate);
                        result.add(planRowData);
                    }
                }
            } else {
                logger.info("PlanSplitService.splitGroupDataByCondition isLoadOrderPlanInfo is false");
                for (Map.Entry<String, DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()) {
                    PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                    result.add(planRowData);
                }
            }

        } else {
            // 有付款条件，按照付款条件进行拆分
            condition = BusinessDataServiceHelper.loadSingleFromCache(condition.getLong("id"), condition.getDynamicObjectType().getName());
            // 每个分组内根据付款条件拆分费率，然后计算拆分金额
            // 精度计算
            int precision = getPrecision(finBill);
            int basePrecision = getBasePrecision(finBill);
            String quotation = getQuotation();
            BigDecimal exchange = getExchange();
            if (exchange != null && exchange.compareTo(BigDecimal.ZERO) == 0) {
                exchange = new BigDecimal(1);
            }
            // The condition rows, with their rates and due dates, are computed once and applied to
            // every group.
            List<ConditionInfo> conditionInfos = ConditionServiceHelper.loadConditionInfo(condition, basicDate);
            BigDecimal hundred = new BigDecimal(100);
            for (Map.Entry<String, DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()) {
                DetailGroupData detailGroupData = detailGroupDataEntry.getValue();
                BigDecimal priceTaxTotal = detailGroupData.getPriceTaxTotal();
                BigDecimal priceTaxTotalLocal = detailGroupData.getPriceTaxTotalLocal();
                int count = 0;
                BigDecimal remainAmount = BigDecimal.ZERO;
                BigDecimal remainAmountLocal = BigDecimal.ZERO;
                // Each group's rows are collected separately so that sign balancing looks only at
                // that group's local total.
                List<PlanRowData> tempResultList = new ArrayList<>(conditionInfos.size());
                for (ConditionInfo conditionInfo : conditionInfos) {
                    count++;
                    BigDecimal rate = conditionInfo.getRate();
                    // 按照拆分比例设置拆分的分组的金额
                    DetailGroupData groupData = new DetailGroupData();
                    groupData.setDimensionMap(detailGroupData.getDimensionMap());
                    groupData.setDetailEntryIndexs(detailGroupData.getDetailEntryIndexs());
                    groupData.setSplitDimensionId(detailGroupData.getSplitDimensionId());
                    if (count == conditionInfos.size()) {
                        // 最后一行
                        groupData.setPriceTaxTotal(priceTaxTotal.subtract(remainAmount));
                        groupData.setPriceTaxTotalLocal(priceTaxTotalLocal.subtract(remainAmountLocal));
                    } else {
                        // 保留精度设置
                        BigDecimal dimensionPriceTaxTotal = priceTaxTotal.multiply(rate).divide(hundred, precision, RoundingMode.HALF_UP);
                        BigDecimal dimensionPriceTaxTotalLocal = getLocalAmt(dimensionPriceTaxTotal, quotation, exchange, basePrecision);
                        remainAmount = remainAmount.add(dimensionPriceTaxTotal);
                        remainAmountLocal = remainAmountLocal.add(dimensionPriceTaxTotalLocal);
                        groupData.setPriceTaxTotal(dimensionPriceTaxTotal);
                        groupData.setPriceTaxTotalLocal(dimensionPriceTaxTotalLocal);
                    }
                    // Due dates come directly from the condition rows, with no fallback to the
                    // basic date.
                    Date dueDate = conditionInfo.getDueDate();
                    PlanRowData planRowData = new PlanRowData(groupData, rate, dueDate);
                    tempResultList.add(planRowData);
                }
                // 处理分组本币金额统一为 正或 负
                handleLastRowNegative(tempResultList, priceTaxTotalLocal);
                result.addAll(tempResultList);
            }
        }
        return result;
    }

    /**
     * Uses the amount precision of the bill's currency, or 2 when no currency is set.
     */
    private int getPrecision(DynamicObject finBill) {
        int precision = 2;
        DynamicObject currency = finBill.getDynamicObject("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }
        return precision;
    }

    /**
     * Same as getPrecision, but for the local currency, and used to round local amounts.
     */
    private int getBasePrecision(DynamicObject finBill) {
        int basePrecision = 2;
        DynamicObject basecurrency = finBill.getDynamicObject("basecurrency");
        if (!ObjectUtils.isEmpty(basecurrency)) {
            basePrecision = basecurrency.getInt("amtprecision");
        }
        return basePrecision;
    }

    private String getQuotation() {
        return finBill.getString("quotation");
    }

    private BigDecimal getExchange() {
        return finBill.getBigDecimal("exchangerate");
    }

    /**
     * When quotation is the string "1", the amount is divided by the rate; otherwise it is
     * multiplied by it. Both results are rounded HALF_UP to the given precision. For example,
     * 23.10 divided by 7 gives 3.30.
     */
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
        if ("1".equals(quotation)) {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
        }
    }

    // 最后一行按差额调整本币后，若与分组本币金额符号相反，则从后往前进行平衡调整
    private void handleLastRowNegative(List<PlanRowData> tempResultList, BigDecimal priceTaxTotalLocal) {
        // An empty list leaves nothing to balance.
        if (ObjectUtils.isEmpty(tempResultList)) {
            return;
        }

        for (int i = tempResultList.size() - 1; i >= 0; i--) {
            // 由后往前处理
            PlanRowData planRowData = tempResultList.get(i);
            DetailGroupData groupData = planRowData.getGroupData();
            BigDecimal planRowPriceTaxTotalLocal = groupData.getPriceTaxTotalLocal();

            // If the last row already has the group's sign, nothing changes. A zero group total
            // never takes this exit, so every row of such a group is set to zero.
            if (i == tempResultList.size() - 1 && planRowPriceTaxTotalLocal.multiply(priceTaxTotalLocal).compareTo(BigDecimal.ZERO) > 0) {
                // 最后一行，并且同符号，不处理
                return;
            }
            // Rows that are zero or of the opposite sign are set to zero, and the scan moves on to
            // the row before.
            if (planRowPriceTaxTotalLocal.multiply(priceTaxTotalLocal).compareTo(BigDecimal.ZERO) <= 0) {
                // 当前行本币金额和分组本币金额不同符号或为零
                groupData.setPriceTaxTotalLocal(BigDecimal.ZERO);
            } else {
                // The rows are re-summed because earlier steps may have zeroed later rows. The gap
                // to the group total is then added to this row.
                BigDecimal tempAllLocAmt = BigDecimal.ZERO;
                for (PlanRowData rowData : tempResultList) {
                    tempAllLocAmt = tempAllLocAmt.add(rowData.getGroupData().getPriceTaxTotalLocal());
                }
                BigDecimal groupDiffLocAmt = priceTaxTotalLocal.subtract(tempAllLocAmt);
                // For a group total of 1.00 with rows 0.60, 0.60 and −0.20: the last row becomes
                // 0, the sum is 1.20 and the gap is −0.20, so the middle row becomes 0.40 and the
                // scan stops.
                if (planRowPriceTaxTotalLocal.add(groupDiffLocAmt).multiply(priceTaxTotalLocal).compareTo(BigDecimal.ZERO) >= 0) {
                    groupData.setPriceTaxTotalLocal(planRowPriceTaxTotalLocal.add(groupDiffLocAmt));
                    return;
                } else {
                    // If absorbing the gap would flip this row's sign, it is zeroed and the gap
                    // passes on to earlier rows.
                    groupData.setPriceTaxTotalLocal(BigDecimal.ZERO);
                }
            }
        }
    }
}
