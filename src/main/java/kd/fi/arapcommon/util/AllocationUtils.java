/*
 * Keeps a bill's expense-allocation entry consistent with the bill's head totals, where each row
 * holds a percent, an amount and a local-currency amount. Head totals are first rebuilt from the
 * detail rows by getTargetBillHeadAmt and getTargetBillHeadLocAmt. isNeedRecalculate then compares
 * them with the allocation sum. If they differ, executeCalculation derives each row's amount from
 * its percent, and its local amount from the amount and the exchange rate. Rounding each row to
 * currency precision leaves residues: getPropertyDifference measures the gap between a column's
 * sum and a target, and that gap is put into the last row, or into the last row whose sign still
 * matches the total. calculateAndSetAllocDifference does only this residue step, either on loaded
 * bills or through an editing data model, and the only shared state is the static lookup maps
 * filled once in the static block.
 */
package kd.fi.arapcommon.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

public class AllocationUtils {

    /**
     * Used only by allocationReCalc, to record whether a recalculation happened and the totals it
     * compared.
     */
    protected static final Log logger = LogFactory.getLog(AllocationUtils.class);

    /**
     * Maps a bill entity name to the name of its detail entry collection; filled once in the
     * static block and read through getBillDetailPropertyName.
     */
    private static Map<String,String> billDetailEntryProperties = new HashMap<>(16);

    /**
     * Maps the logical keys entry, percent, amount and localAmt to the field names of the
     * whole-bill allocation entry. getAllocProperties hands out this same map instance, so a
     * caller that changes it changes it for every later caller.
     */
    private static Map<String,String> expenseAllocProperties = new HashMap<>(8);

    /**
     * Uses the same logical keys as expenseAllocProperties, but maps them to the fields of the
     * per-detail allocation entry.
     */
    private static Map<String,String> expenseAllocDetailProperties = new HashMap<>(8);

    // 计算百分比时保留四舍五入的小数位
    public static final int PERCENT_SCALE = 10;

    static{
        expenseAllocProperties.put("entry", "allocationentry");
        expenseAllocProperties.put("percent", "a_allocationper");
        expenseAllocProperties.put("amount", "a_allocationamt");
        expenseAllocProperties.put("localAmt", "a_localamt");

        expenseAllocDetailProperties.put("entry", "detailallocentry");
        expenseAllocDetailProperties.put("percent", "a_detailallocationper");
        expenseAllocDetailProperties.put("amount", "a_detailallocationamt");
        expenseAllocDetailProperties.put("localAmt", "a_detaillocalamt");

        // Only these two bill types are listed; any other name falls back to entry in
        // getBillDetailPropertyName.
        billDetailEntryProperties.put("ap_finapbill", "detailentry");
        billDetailEntryProperties.put("ap_busbill", "entry");
    }

    /**
     * @description 获取费用分摊属性
     * @param  wholeAlloc 整单分摊/按明细分摊
     * @return 费用属性描述
     */
    public static Map<String,String> getAllocProperties(boolean wholeAlloc ){
        // True selects the whole-bill field names and false the per-detail ones; the shared static
        // map is returned, not a copy.
        if(wholeAlloc){
            return expenseAllocProperties;
        }
        return expenseAllocDetailProperties;
    }

    /**
     * 获取单据明细分录的属性名称，未配置时默认为 entry
     * @param billName 单据标识
     * @return 明细分录属性名称
     */
    public static String getBillDetailPropertyName(String billName){
        String propertyName = billDetailEntryProperties.get(billName);
        // Map.get returns null for an unlisted bill name, and this emptiness check turns that into
        // the default entry.
        if(EmptyUtils.isEmpty(propertyName)){
            return "entry";
        }
        return propertyName;
    }

    /**
     * 判断是否需要重新分摊：分摊金额与主表金额不同时需要分摊
     * @param billAmt 主表金额
     * @param billEntity 动态对象：费用分摊的单据数据对象
     * @return 是否需要重新分摊
     */
    public static boolean isNeedRecalculate(BigDecimal billAmt,DynamicObject billEntity){
        // When expense allocation is off there is nothing to rebalance, so the entries are not
        // read at all.
        boolean expenseAlloc = billEntity.getBoolean("isexpensealloc");
        if(!expenseAlloc){
            return false;
        }
        DynamicObjectCollection allocEntries = billEntity.getDynamicObjectCollection("allocationentry");
        // The entry sum is rounded to the scale of billAmt before comparing, and compareTo ignores
        // trailing zeros. For example, rows 33.333 and 66.667 sum to 100.000, which rounds to
        // 100.00 and matches a bill amount of 100.00, so false is returned.
        BigDecimal totalAllocAmt = allocEntries.stream().map(entry -> entry.getBigDecimal("a_allocationamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(billAmt.scale(),RoundingMode.HALF_UP);
        if(totalAllocAmt.compareTo(billAmt) != 0){
            return true;
        }
        return false;
    }

    /**
     * 判断是否需要重新分摊本位币金额：分摊本位币金额与主表本位币金额不同时需要分摊
     * @param billAmt 主表本位币金额
     * @param billEntity 动态对象：费用分摊的单据数据对象
     * @return 是否需要重新分摊
     */
    public static boolean isNeedRecalculateLocAmt(BigDecimal billAmt,DynamicObject billEntity){
        // Same check as isNeedRecalculate, but over a_localamt, so billAmt here must be the head
        // local-currency total.
        boolean expenseAlloc = billEntity.getBoolean("isexpensealloc");
        if(!expenseAlloc){
            return false;
        }
        DynamicObjectCollection allocEntries = billEntity.getDynamicObjectCollection("allocationentry");
        BigDecimal totalAllocAmt = allocEntries.stream().map(entry -> entry.getBigDecimal("a_localamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(billAmt.scale(),RoundingMode.HALF_UP);
        if(totalAllocAmt.compareTo(billAmt) != 0){
            return true;
        }
        return false;
    }

    /**
     * 执行金额分摊：计算单据行分摊百分比分摊金额、分摊本位币金额
     * 按金额分摊的单据：通过百分比计算出分摊金额，金额※汇率算出本位币金额
     * 整单按百分比分摊的单据：通过百分比算出金额，金额※汇率算出本位币金额
     * 明细行按百分比分摊的单据：通过百分比算出金额，金额※汇率算出本位币金额
     * @param billAmt 主表单据上的金额
     * @param targetBill 动态对象：费用分摊的单据数据对象
     */
    public static void executeCalculation(BigDecimal billAmt, DynamicObject targetBill){
        // Returns without changing anything when the bill has no allocation rows; this also guards
        // the later get(size-1).
        DynamicObjectCollection allocEntries = targetBill.getDynamicObjectCollection("allocationentry");
        if(allocEntries == null || allocEntries.isEmpty()){
            return;
        }
        // 获取汇率
        BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
        // 计算单据行分摊金额、分摊本位币金额
        int headCurrencyPrecision = getHeadCurrencyPercision(targetBill);
        // Both precisions come from the currency records on the bill. A missing bill currency
        // falls back to the base currency, and a missing base currency falls back to the scale of
        // the head amount field.
        int baseCurrencyPrecision = getBaseCurrencyPrecision(targetBill);
        for(int i = 0; i < allocEntries.size(); i++){
            DynamicObject allocRow = allocEntries.get(i);
            BigDecimal allocRowPer = allocRow.getBigDecimal("a_allocationper");
            // The percent becomes a fraction at 10 decimals before multiplying, and the result is
            // rounded to the bill currency precision. For example, 100.00 at 33.3333 percent gives
            // 0.3333330000 × 100.00 = 33.3333..., rounded to 33.33. Three rows of 33.3333, 33.3333
            // and 33.3334 all become 33.33, which leaves 0.01 unallocated.
            BigDecimal allocRowAmt = billAmt.multiply(allocRowPer.divide(BigDecimal.valueOf(100),PERCENT_SCALE, RoundingMode.HALF_UP)).setScale(headCurrencyPrecision,RoundingMode.HALF_UP);
            // In this overload the local amount is always the amount times the rate; there is no
            // quotation check and no substitute rate.
            BigDecimal allocRowLocalAmt = allocRowAmt.multiply(exchangeRate).setScale(baseCurrencyPrecision,RoundingMode.HALF_UP);
            allocRow.set("a_allocationamt",allocRowAmt);
            allocRow.set("a_localamt",allocRowLocalAmt);
        }
        // 分摊误差特殊处理：需要将单据分摊金额和分摊本位币金额与主表金额、主表本位币金额对齐
        // 分摊金额的分摊误差修复
        BigDecimal headLocalAmt = billAmt.multiply(exchangeRate);
        // Residues are measured only after every row has been rounded, and are then added wholly
        // to the last row whatever its sign. With the three-row example above, the 0.01 goes to
        // the last row, giving 33.34 and a total of exactly 100.00.
        DynamicObject lastRow = allocEntries.get(allocEntries.size()-1);
        BigDecimal allocAmt = lastRow.getBigDecimal("a_allocationamt");
        BigDecimal localAmt = lastRow.getBigDecimal("a_localamt");

        BigDecimal allocAmtDifference = getPropertyDifference(targetBill,billAmt,"allocationentry","a_allocationamt");
        BigDecimal localAmtDifference = getPropertyDifference(targetBill,headLocalAmt,"allocationentry","a_localamt");

        // Re-rounding is needed because the local difference is taken against an unrounded target
        // and can carry extra decimals.
        lastRow.set("a_allocationamt",allocAmt.add(allocAmtDifference).setScale(headCurrencyPrecision,RoundingMode.HALF_UP));
        lastRow.set("a_localamt",localAmt.add(localAmtDifference).setScale(baseCurrencyPrecision,RoundingMode.HALF_UP));
    }

    /**
     * 执行金额分摊：计算单据行分摊百分比分摊金额、分摊本位币金额
     * 按金额分摊的单据：通过百分比计算出分摊金额，金额※汇率算出本位币金额
     * 整单按百分比分摊的单据：通过百分比算出金额，金额※汇率算出本位币金额
     * 明细行按百分比分摊的单据：通过百分比算出金额，金额※汇率算出本位币金额
     * @param billAmt 主表单据上的金额
     * @param billAmtLoc 主表单据上的本位币金额
     * @param targetBill 动态对象：费用分摊的单据数据对象
     */
    public static void executeCalculation(BigDecimal billAmt, BigDecimal billAmtLoc, DynamicObject targetBill){
        DynamicObjectCollection allocEntries = targetBill.getDynamicObjectCollection("allocationentry");
        if(allocEntries == null || allocEntries.isEmpty()){
            return;
        }
        // 获取汇率
        BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
        // Decides the direction of conversion below: the value 1 divides the amount by the rate,
        // and any other value multiplies.
        String quotation = targetBill.getString("quotation");
        // 计算单据行分摊金额、分摊本位币金额
        int headCurrencyPrecision = getHeadCurrencyPercision(targetBill);
        int baseCurrencyPrecision = getBaseCurrencyPrecision(targetBill);
        for(DynamicObject allocRow:allocEntries){
            BigDecimal allocRowPer = allocRow.getBigDecimal("a_allocationper");
            BigDecimal allocRowAmt = billAmt.multiply(allocRowPer
                    .divide(BigDecimal.valueOf(100), PERCENT_SCALE, RoundingMode.HALF_UP))
                    .setScale(headCurrencyPrecision, RoundingMode.HALF_UP);
            BigDecimal allocRowLocalAmt = BigDecimal.ZERO;
            // Example with amount 100.00, rate 7 and base precision 2: the divide path gives 14.29
            // and the multiply path 700.00. A null or zero rate is replaced by 1 only on the
            // divide path, and because exchangeRate is reassigned, that 1 also applies to every
            // later row.
            if("1".equals(quotation)){
                if(exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                    exchangeRate = BigDecimal.ONE;
                }
                allocRowLocalAmt = allocRowAmt.divide(exchangeRate, baseCurrencyPrecision, RoundingMode.HALF_UP);
            } else {
                allocRowLocalAmt = allocRowAmt.multiply(exchangeRate).setScale(baseCurrencyPrecision, RoundingMode.HALF_UP);
            }
            allocRow.set("a_allocationamt",allocRowAmt);
            allocRow.set("a_localamt",allocRowLocalAmt);
        }

        // 分摊金额的分摊误差修复
        for(int i = allocEntries.size()-1; i >= 0; i--) {
            DynamicObject lastRow = allocEntries.get(i);
            BigDecimal allocAmt = lastRow.getBigDecimal("a_allocationamt");
            BigDecimal allocAmtDifference = getPropertyDifference(targetBill,billAmt,"allocationentry","a_allocationamt");
            BigDecimal afterAllocAmt = allocAmt.add(allocAmtDifference);
            // 若有符号悬殊，则将负数金额修正为0，差异计入有数值的最后一行分录
            if(afterAllocAmt.multiply(billAmt).signum() > 0){
                lastRow.set("a_allocationamt",afterAllocAmt.setScale(headCurrencyPrecision, RoundingMode.HALF_UP));
                break;
            } else {
                lastRow.set("a_allocationamt",BigDecimal.ZERO);
            }
        }

        // 分摊本位币的分摊误差修复
        for(int i = allocEntries.size()-1; i >= 0; i--){
            DynamicObject tempLastRow = allocEntries.get(i);
            BigDecimal localAmt = tempLastRow.getBigDecimal("a_localamt");
            BigDecimal localAmtDifference = getPropertyDifference(targetBill,billAmtLoc,"allocationentry","a_localamt");
            BigDecimal afterAllocLocAmt = localAmt.add(localAmtDifference);
            // 若有符号悬殊，则将负数金额修正为0，差异计入有数值的最后一行分录
            if(afterAllocLocAmt.multiply(billAmtLoc).signum() > 0){
                tempLastRow.set("a_localamt",afterAllocLocAmt.setScale(baseCurrencyPrecision,RoundingMode.HALF_UP));
                break;
            } else {
                tempLastRow.set("a_localamt",BigDecimal.ZERO);
            }
        }

        // 删除全空行
        for(int i = allocEntries.size() - 1; i >= 0; i--){
            DynamicObject tempLastRow = allocEntries.get(i);
            BigDecimal allocRowPer = tempLastRow.getBigDecimal("a_allocationper");
            BigDecimal allocAmt = tempLastRow.getBigDecimal("a_allocationamt");
            BigDecimal allocLocalAmt = tempLastRow.getBigDecimal("a_localamt");
            if(allocLocalAmt.compareTo(BigDecimal.ZERO) == 0 && allocRowPer.compareTo(BigDecimal.ZERO) == 0
                    && allocAmt.compareTo(BigDecimal.ZERO) == 0){
                allocEntries.remove(i);
            }
        }
    }

    /**
     * 费用分摊按百分比分摊：计算费用分摊单据分摊百分比
     * 按百分比分摊的费用：通过金额计算出每行目标金额占原费用单总金额的百分比，按单据币别精度四舍五入
     * 修复百分比分摊误差，并删除全空行
     * @param billAmt 主表单据上的金额
     * @param targetBill 动态对象：费用分摊的单据数据对象
     */
    public static void executeAllocateByPerCalculation(BigDecimal billAmt, DynamicObject targetBill){
        // The early return covers both a null and an empty entry, as in executeCalculation.
        DynamicObjectCollection allocEntries = targetBill.getDynamicObjectCollection("allocationentry");
        if(allocEntries == null || allocEntries.isEmpty()){
            return;
        }
        // 计算单据行分摊百分比
        int headCurrencyPrecision = getHeadCurrencyPercision(targetBill);
        for(DynamicObject allocRow:allocEntries){
            BigDecimal allocRowAmount = allocRow.getBigDecimal("a_allocationamt");
            // Percent is the amount divided by billAmt at 10 decimals, times 100, rounded to the
            // bill currency precision; for example, 33.33 / 100.00 = 0.3333000000 gives 33.33.
            // billAmt must be nonzero, since BigDecimal.divide throws ArithmeticException on a
            // zero divisor.
            BigDecimal allocRowPer = allocRowAmount.divide(billAmt,PERCENT_SCALE,RoundingMode.HALF_UP)
                    .multiply(new BigDecimal("100")).setScale(headCurrencyPrecision,RoundingMode.HALF_UP);
            allocRow.set("a_allocationper",allocRowPer);
        }
        // 分摊百分比的分摊误差修复
        DynamicObject lastRow = allocEntries.get(allocEntries.size()-1);
        BigDecimal allocPer = lastRow.getBigDecimal("a_allocationper");
        // The target is exactly 100. For example, rows of 33.33, 33.33 and 33.33 leave 0.01, so
        // the last row becomes 33.34. The sum is not re-rounded here, and the last row takes the
        // residue even if that makes it negative.
        BigDecimal allocPerDifference = getPropertyDifference(targetBill, BigDecimal.valueOf(100), "allocationentry", "a_allocationper");
        BigDecimal afterAllocPer = allocPer.add(allocPerDifference);
        lastRow.set("a_allocationper",afterAllocPer);

        // 删除全空行
        for(int i = allocEntries.size() - 1; i >= 0; i--){
            DynamicObject tempLastRow = allocEntries.get(i);
            BigDecimal allocRowPer = tempLastRow.getBigDecimal("a_allocationper");
            BigDecimal allocAmt = tempLastRow.getBigDecimal("a_allocationamt");
            BigDecimal allocLocalAmt = tempLastRow.getBigDecimal("a_localamt");
            if(allocLocalAmt.compareTo(BigDecimal.ZERO) == 0 && allocRowPer.compareTo(BigDecimal.ZERO) == 0
                    && allocAmt.compareTo(BigDecimal.ZERO) == 0){
                allocEntries.remove(i);
            }
        }
    }

    /**
     * 计算实体属性的总和与给定主表数据的差额
     * @param billEntity 动态对象：费用分摊的单据数据对象
     * @param target 费用分摊单据主表单的分摊总金额，分摊总百分比或分摊总本位币金额
     * @param entryName 分录属性名称
     * @param propertyName 实体属性名称
     * @return 费用分摊单据分录实体属性的总和与给定主表数据的差额
     */
    public static BigDecimal getPropertyDifference(DynamicObject billEntity,BigDecimal target, String entryName, String propertyName){
        // The collection is looked up by the given entryName, so this works for any entry, but
        // every row needs a non-null value in propertyName for the sum.
        DynamicObjectCollection allocEntries = billEntity.getDynamicObjectCollection(entryName);
        BigDecimal totalAmt = allocEntries.stream().map(entry -> entry.getBigDecimal(propertyName))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // compareTo ignores scale, so 100 and 100.00 count as equal and a plain zero is returned.
        // Otherwise the result is the target minus the sum; for example, a target of 100.00 and a
        // sum of 99.99 give 0.01 to add to a row.
        if(totalAmt.compareTo(target) == 0){
            return BigDecimal.ZERO;
        }
        return target.subtract(totalAmt);
    }

    public static BigDecimal getEntryTotalAllocPer(DynamicObject billEntity){
        // Sums the a_allocationper values of the whole-bill allocation entry without any rounding.
        return billEntity.getDynamicObjectCollection("allocationentry").stream()
                .map(entry -> entry.getBigDecimal("a_allocationper"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 判断费用单据是否是按百分比分摊
     * @param billName 单据标识
     * @param billEntity 费用单据
     * @return 是否按百分比分摊
     */
    public static boolean isAllocationByPercent(String billName, DynamicObject billEntity){
        // Only ap_finapbill reads its allocatebyper flag; every other bill name is treated as
        // allocated by percent.
        if(!"ap_finapbill".equals(billName)){
            return true;
        }
        boolean allocaByPer = billEntity.getBoolean("allocatebyper");
        return allocaByPer;
    }

    /**
     * 获取本位币精度
     * @param billEntity 单据数据对象
     * @return 本位币精度
     */
    public static int getBaseCurrencyPrecision(DynamicObject billEntity) {
        DynamicObject baseCurrency = billEntity.getDynamicObject("basecurrency");
        // Without a base currency, the scale of the head amount field stands in as the precision;
        // for example, an amount stored as 12.50 yields 2.
        if (baseCurrency == null) {
            BigDecimal headAmt = billEntity.getBigDecimal("amount");
            return headAmt.scale();
        }
        return baseCurrency.getInt("amtprecision");
    }

    /**
     * 获取单据币别的金额精度，未设置币别时取本位币精度
     * @param billEntity 单据数据对象
     * @return 单据币别金额精度
     */
    public static int getHeadCurrencyPercision(DynamicObject billEntity) {
        DynamicObject headCurrency = billEntity.getDynamicObject("currency");
        if (headCurrency == null) {
            // With no bill currency this falls back to the base currency precision, and through it
            // possibly to the amount field's scale.
            return getBaseCurrencyPrecision(billEntity);
        }
        return headCurrency.getInt("amtprecision");
    }

    /**
     * 计算分摊误差，并将差异计入最后一行分录
     * @param entities 核销主表行
     */
    public static void calculateAndSetAllocDifference(DynamicObject[] entities){
        // Every bill in the array is treated as the entity type of the first one, so the array
        // must be non-empty and hold only one type.
        String entityName = entities[0].getDataEntityType().getName();
        for(DynamicObject bill:entities) {
            boolean expenseAlloc = bill.getBoolean("isexpensealloc");
            if (!expenseAlloc) {
                continue;
            }
            boolean allocByPer = bill.getBoolean("allocatebyper");
            boolean isInTax = false;
            String headLocalAmtName;
            // For these two bill types the head local field name comes from the bill model, using
            // the tax-inclusive total when isintax is set. Other types always use localamt and
            // keep isInTax false, so their head amount is always read from amount.
            if ("ap_finapbill".equals(entityName) || "ap_busbill".equals(entityName)) {
                isInTax = bill.getBoolean("isintax");
                BillModel billModel = BillModelFactory.getModel(entityName);
                String headLocalAmount = billModel.HEAD_LOCALAMT;
                String headPriceTaxTotalLocal = billModel.HEAD_PRICETAXTOTALLOC;
                headLocalAmtName = isInTax ? headPriceTaxTotalLocal : headLocalAmount;
            } else {
                headLocalAmtName = "localamt";
            }
            DynamicObjectCollection allocEntries = bill.getDynamicObjectCollection("allocationentry");
            // Bills without allocation rows are skipped, not removed or reported.
            if (allocEntries == null || allocEntries.isEmpty()) {
                continue;
            }
            DynamicObject lastRow = allocEntries.get(allocEntries.size() - 1);
            BigDecimal headAmt = isInTax ? bill.getBigDecimal("pricetaxtotal") : bill.getBigDecimal("amount");
            // 计算单据行分摊金额
            int headCurrencyPrecision = getHeadCurrencyPercision(bill);
            int baseCurrencyPrecision = getBaseCurrencyPrecision(bill);
            // By percent, the percents stay fixed and the amounts absorb the rounding gap against
            // headAmt. By amount, the amounts stay fixed and the percents are topped up to 100 at
            // PERCENT_SCALE. Only the last row takes this residue, with no sign check.
            if (allocByPer) {
                BigDecimal allocAmt = lastRow.getBigDecimal("a_allocationamt");
                BigDecimal allocAmtDifference = getPropertyDifference(bill, headAmt, "allocationentry", "a_allocationamt");
                lastRow.set("a_allocationamt", allocAmt.add(allocAmtDifference).setScale(headCurrencyPrecision, RoundingMode.HALF_UP));
            } else {
                BigDecimal allocPer = lastRow.getBigDecimal("a_allocationper");
                BigDecimal allocPerDifference = getPropertyDifference(bill, BigDecimal.valueOf(100), "allocationentry", "a_allocationper");
                lastRow.set("a_allocationper", allocPer.add(allocPerDifference).setScale(PERCENT_SCALE, RoundingMode.HALF_UP));
            }

            // 计算本位币金额差异
            for (int i = allocEntries.size() - 1; i >= 0; i--) {
                DynamicObject tempLastRow = allocEntries.get(i);
                BigDecimal localAmt = tempLastRow.getBigDecimal("a_localamt");
                BigDecimal headLocalAmt = bill.getBigDecimal(headLocalAmtName);
                BigDecimal localAmtDifference = getPropertyDifference(bill, headLocalAmt, "allocationentry", "a_localamt");
                BigDecimal afterAllocLocAmt = localAmt.add(localAmtDifference);
                // 若有符号悬殊，则将负数金额修正为0，差异计入有数值的最后一行分录
                if (afterAllocLocAmt.multiply(headLocalAmt).signum() > 0) {
                    tempLastRow.set("a_localamt", afterAllocLocAmt.setScale(baseCurrencyPrecision, RoundingMode.HALF_UP));
                    break;
                } else {
                    tempLastRow.set("a_localamt", BigDecimal.ZERO);
                }
            }

            // 删除全空行
            for (int i = allocEntries.size() - 1; i >= 0; i--) {
                DynamicObject tempLastRow = allocEntries.get(i);
                BigDecimal allocRowPer = tempLastRow.getBigDecimal("a_allocationper");
                BigDecimal allocAmt = tempLastRow.getBigDecimal("a_allocationamt");
                BigDecimal allocLocalAmt = tempLastRow.getBigDecimal("a_localamt");
                if (allocLocalAmt.compareTo(BigDecimal.ZERO) == 0 && allocRowPer.compareTo(BigDecimal.ZERO) == 0
                        && allocAmt.compareTo(BigDecimal.ZERO) == 0) {
                    allocEntries.remove(i);
                }
            }
        }
    }

    /**
     * 计算分摊误差，并将差异计入最后一行分录
     * @param model 核销正在编辑的数据模型
     */
    public static void calculateAndSetAllocDifference(IDataModel model){
        // Works on the entity behind the edited model. Unlike the array overload, values are
        // written through model.setValue with a row index, and empty rows are not removed.
        DynamicObject bill = model.getDataEntity();
        String entityName = bill.getDataEntityType().getName();
        String headLocalAmtName = null;
        boolean expenseAlloc = (Boolean)model.getValue("isexpensealloc");
        if(!expenseAlloc){
            return;
        }
        boolean allocByPer = (Boolean)model.getValue("allocatebyper");
        boolean isInTax = (Boolean)model.getValue("isintax");
        // Only ap_finapbill has its own head local field names here; every other entity, including
        // ap_busbill, uses localamt.
        if("ap_finapbill".equals(entityName)){
            headLocalAmtName = isInTax ? "pricetaxtotalbase" : "amountbase";
        } else {
            headLocalAmtName = "localamt";
        }
        DynamicObjectCollection allocEntryColl = (DynamicObjectCollection) model.getValue("allocationentry");
        // Stops when the allocation entry is absent or empty, before its last row is read.
        if(allocEntryColl == null || allocEntryColl.size() == 0){
            return;
        }
        DynamicObjectCollection allocEntries = model.getEntryEntity("allocationentry");
        DynamicObject lastRow = allocEntries.get(allocEntries.size()-1);
        BigDecimal headAmt = isInTax ? (BigDecimal) model.getValue("pricetaxtotal") : (BigDecimal) model.getValue("amount");

        // The residue is spread only when the input is already complete. By percent, the percents
        // must total exactly 100; by amount, the amounts must equal headAmt. Otherwise the method
        // returns with nothing changed; for example, percents of 60 and 30 total 90, so no row is
        // adjusted.
        if(allocByPer){
            BigDecimal allocationper = BigDecimal.ZERO;
            for(DynamicObject allocEntry : allocEntries){
                allocationper = allocationper.add(allocEntry.getBigDecimal("a_allocationper"));
            }
            if(allocationper.compareTo(BigDecimal.valueOf(100)) != 0){
                return;
            }
        }else {
            BigDecimal allocationamt = BigDecimal.ZERO;
            for(DynamicObject allocEntry : allocEntries){
                allocationamt = allocationamt.add(allocEntry.getBigDecimal("a_allocationamt"));
            }
            if(allocationamt.compareTo(headAmt) != 0){
                return;
            }
        }

        int headCurrencyPrecision = getHeadCurrencyPercision(bill);
        int baseCurrencyPrecision = getBaseCurrencyPrecision(bill);
        // 计算单据行分摊金额
        if(allocByPer){
            BigDecimal allocAmt = lastRow.getBigDecimal("a_allocationamt");
            BigDecimal allocAmtDifference = getPropertyDifference(bill,headAmt,"allocationentry","a_allocationamt");
            // The last row gets its amount plus headAmt minus the current amount sum; the last
            // argument is the row index, here the final row.
            model.setValue("a_allocationamt",allocAmt.add(allocAmtDifference).setScale(headCurrencyPrecision,RoundingMode.HALF_UP),allocEntries.size()-1);
        }else {
            BigDecimal allocPer = lastRow.getBigDecimal("a_allocationper");
            BigDecimal allocPerDifference = getPropertyDifference(bill, BigDecimal.valueOf(100), "allocationentry", "a_allocationper");
            model.setValue("a_allocationper",allocPer.add(allocPerDifference).setScale(PERCENT_SCALE,RoundingMode.HALF_UP),allocEntries.size()-1);
        }

        //计算本位币金额差异
        for(int i = allocEntries.size()-1; i >= 0; i--){
            DynamicObject tempLastRow = allocEntries.get(i);
            BigDecimal localAmt = tempLastRow.getBigDecimal("a_localamt");
            BigDecimal headLocalAmt = bill.getBigDecimal(headLocalAmtName);
            BigDecimal localAmtDifference = getPropertyDifference(bill,headLocalAmt,"allocationentry","a_localamt");
            BigDecimal afterAllocLocAmt = localAmt.add(localAmtDifference);
            //若有符号悬殊，则将负数金额修正为0，差异计入有数值的最后一行分录
            if(afterAllocLocAmt.multiply(headLocalAmt).signum() > 0){
                model.setValue("a_localamt",afterAllocLocAmt.setScale(baseCurrencyPrecision,RoundingMode.HALF_UP),i);
                break;
            } else {
                model.setValue("a_localamt",BigDecimal.ZERO,i);
            }
        }
    }

    /**
     * 从明细页签中获取目标单据总金额
     * @param billModel 单据模型
     * @param billName 单据名称
     * @param targetBill 费用分摊的单据数据对象
     * @return 目标金额
     */
    public static BigDecimal getTargetBillHeadAmt(BillModel billModel,String billName, DynamicObject targetBill){
        // Head totals are rebuilt from the detail rows rather than read from the head, so they
        // reflect the current detail entry.
        String detailEntryName = getBillDetailPropertyName(billName);
        boolean isInTax = targetBill.getBoolean("isintax");
        String headAmount = billModel.HEAD_AMOUNT;
        String headPriceTaxTotal = billModel.HEAD_PRICETAXTOTAL;
        // Tax-inclusive bills sum the price-tax total columns and others the plain amount columns,
        // with the field names taken from the bill model.
        String headFieldName = isInTax ? headPriceTaxTotal : headAmount;
        String entryFieldName = isInTax ? billModel.E_PRICETAXTOTAL : billModel.E_AMOUNT;
        // The sum is rounded to the scale the head field currently has. For example, detail rows
        // of 10.005 and 20.004 give 30.009, which becomes 30.01 when the head value is stored with
        // two decimals.
        int precision = targetBill.getBigDecimal(headFieldName).scale(); //保留主表精度
        return targetBill.getDynamicObjectCollection(detailEntryName).stream()
                .map(rowEntry -> rowEntry.getBigDecimal(entryFieldName)).reduce(BigDecimal.ZERO,BigDecimal::add)
                .setScale(precision,RoundingMode.HALF_UP);
    }

    /**
     * 从明细页签中获取目标单据本位币总金额
     * @param billModel 单据模型
     * @param billName 单据名称
     * @param targetBill 费用分摊的单据数据对象
     * @return 目标金额
     */
    public static BigDecimal getTargetBillHeadLocAmt(BillModel billModel,String billName, DynamicObject targetBill){
        // Same as getTargetBillHeadAmt, but over the local-currency head and detail fields.
        String detailEntryName = getBillDetailPropertyName(billName);
        boolean isInTax = targetBill.getBoolean("isintax");
        String headAmount = billModel.HEAD_LOCALAMT;
        String headPriceTaxTotal = billModel.HEAD_PRICETAXTOTALLOC;
        String headFieldName = isInTax ? headPriceTaxTotal : headAmount;
        String entryFieldName = isInTax ? billModel.E_PRICETAXTOTALLOC : billModel.E_LOCALAMT;
        int precision = targetBill.getBigDecimal(headFieldName).scale(); //保留主表精度
        return targetBill.getDynamicObjectCollection(detailEntryName).stream()
                .map(rowEntry -> rowEntry.getBigDecimal(entryFieldName)).reduce(BigDecimal.ZERO,BigDecimal::add)
                .setScale(precision,RoundingMode.HALF_UP);
    }

    /**
     * 根据费用分摊页签的数据，重新进行分摊
     * @param woffBill 费用分摊单据
     */
    public static void allocationReCalc(DynamicObject woffBill){
        // Only ap_finapbill and ap_busbill are rebalanced; other entity types return untouched.
        String entityName = woffBill.getDataEntityType().getName();
        boolean isAp = "ap_finapbill".equals(entityName) || "ap_busbill".equals(entityName);
        if(!isAp){
            return;
        }
        BillModel model = BillModelFactory.getModel(entityName);
        // Both totals come from the detail rows, but only the amount total decides whether to
        // recalculate. A mismatch in local amounts alone does not trigger executeCalculation.
        BigDecimal billTotalAmt = getTargetBillHeadAmt(model, entityName, woffBill);
        BigDecimal billTotalLocAmt = getTargetBillHeadLocAmt(model, entityName, woffBill);
        boolean needRecalculate = AllocationUtils.isNeedRecalculate(billTotalAmt, woffBill);
        logger.info("needRecalculate:{}, billTotalAmt:{}, billTotalLocAmt:{}", needRecalculate, billTotalAmt, billTotalLocAmt);
        if(needRecalculate){
            // Recomputes the amounts and local amounts from the existing percents, then spreads
            // the rounding residues and removes all-zero rows.
            executeCalculation(billTotalAmt,billTotalLocAmt,woffBill);
        }
    }

}
