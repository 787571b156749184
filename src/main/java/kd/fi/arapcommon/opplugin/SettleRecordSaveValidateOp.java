/*
 * Runs when the save of settlement records ends and checks each record's amounts, throwing a
 * business exception at the first one that fails. First it checks that the local settlement amount
 * plus the exchange gain or loss equals, in absolute value, the sum of the entry rows' local
 * settlement amounts. Then validateLocalAmt checks the main side and every entry row, through
 * validateSingleAmt, for whether the stored local amount matches settlement amount and exchange
 * rate within a tolerance taken from configuration. onPreparePropertys must list every field read
 * here, or the values will not be loaded for the operation.
 */
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.check.helper.AmountCompareHelper;

/**
 * 结算记录 保存校验操作插件
 *
 * <p><b>功能说明：</b></p>
 * <ol>
 *   <li><b>结算记录恒等式校验</b>：校验主表 localtotalsettleamt（本次结算金额本位币）
 *       + swappl（汇兑损益）的绝对值 = entry.localsettleamt（辅方本次结算本位币）之和的绝对值。</li>
 *   <li><b>本位币金额精度校验</b>：校验主方及各辅方的本位币结算金额与
 *       结算金额 x 汇率（直接标价）或 结算金额 / 汇率（间接标价）的差额是否在配置的容差范围内。</li>
 * </ol>
 *
 * <p>校验时机：在结算记录保存操作的事务结束时执行，校验失败抛出异常。</p>
 */
public class SettleRecordSaveValidateOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(SettleRecordSaveValidateOp.class);

    /**
     * The loop stops at the first failing record, so later records in the same batch are not
     * checked and the whole operation fails.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The entry collection may be null; the sum then stays zero and validateLocalAmt
            // checks only the main side.
            DynamicObjectCollection entryCollection = dataEntity.getDynamicObjectCollection("entry");

            // ===================== 校验1：恒等式 =====================
            BigDecimal entryLocalSettleAmtSum = BigDecimal.ZERO;
            if (entryCollection != null) {
                for (DynamicObject entry : entryCollection) {
                    // Rows with a null local amount add nothing to the sum, so they count as zero.
                    BigDecimal localSettleAmt = entry.getBigDecimal("localsettleamt");
                    if (localSettleAmt != null) {
                        entryLocalSettleAmtSum = entryLocalSettleAmtSum.add(localSettleAmt);
                    }
                }
            }

            /*
             * 恒等式：localtotalsettleamt（本次结算金额本位币）+ swappl（汇兑损益）
             *  = entry.localsettleamt（辅方本次结算本位币）之和，按绝对值比较
             */
            BigDecimal totalSettleAmt = dataEntity.getBigDecimal("localtotalsettleamt");
            BigDecimal swappl = dataEntity.getBigDecimal("swappl");
            // 任一为null时跳过恒等式校验
            if (totalSettleAmt != null && swappl != null) {
                // Example: localtotalsettleamt 100 and swappl -3 give 97. Entry amounts summing to
                // -97 also pass, because both sides are compared in absolute value.
                BigDecimal expectedValue = totalSettleAmt.add(swappl);
                // compareTo ignores scale, so 97.00 equals 97.0. There is no tolerance here: any
                // difference at all fails.
                if (expectedValue.abs().compareTo(entryLocalSettleAmtSum.abs()) != 0) {
                    // 结算记录恒等式校验失败：本位币结算金额 + 汇兑损益 != SUM(entry.localsettleamt)
                    throw new KDBizException(ResManager.loadKDString("结算记录恒等式校验失败：本次结算金额本位币(%1$s) + 汇兑损益(%2$s) ≠ 辅方本次结算本位币合计(%3$s)。",
                            "SettleRecordSaveValidateOp_01", "fi-arapcommon", totalSettleAmt, swappl, entryLocalSettleAmtSum));
                }
            }

            // ===================== 校验2：本位币金额精度校验 =====================
            validateLocalAmt(dataEntity, entryCollection);
        }
    }

    /**
     * Adds the fields read by both checks to the loaded properties, so getBigDecimal and getString
     * return stored values and not unloaded defaults.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> selectors = e.getFieldKeys();
        // 恒等式校验字段
        selectors.add("localtotalsettleamt");
        selectors.add("swappl");
        selectors.add("settlerelation");
        selectors.add("entry.localsettleamt");
        // 本位币精度校验字段
        selectors.add("billno");
        selectors.add("totalsettleamt");
        selectors.add("exchangerate");
        selectors.add("quotation");
        selectors.add("entry.billnum");
        selectors.add("entry.settleamt");
        selectors.add("entry.e_exchangerate");
        selectors.add("entry.e_quotation");
    }

    /**
     * 校验主方和辅方的本位币结算金额精度。
     *
     * <p>校验内容包括：</p>
     * <ol>
     *   <li><b>主方</b>：totalsettleamt vs localtotalsettleamt vs exchangerate x 标价公式，差值是否合理</li>
     *   <li><b>各辅方[N]</b>：每条核销明细的 settleamt vs localsettleamt vs e_exchangerate x 标价公式</li>
     * </ol>
     *
     * @param mainDataEntity 结算记录主表 DynamicObject
     * @param entryCollection 核销明细条目集合（可能为null）
     */
    private void validateLocalAmt(DynamicObject mainDataEntity, DynamicObjectCollection entryCollection) {
        // 从配置中获取精度容差值
        BigDecimal tolerance = AmountCompareHelper.getToleranceFromConfig();

        // 单据编号，用于错误提示
        String mainBillNo = mainDataEntity.getString("billno");

        // ========== 校验主方 ==========
        String mainQuotation = mainDataEntity.getString("quotation");
        // The main side uses the header's total amounts and rate; entry rows use their own fields,
        // read further down.
        BigDecimal mainSettleAmt = mainDataEntity.getBigDecimal("totalsettleamt");
        BigDecimal mainLocalAmt = mainDataEntity.getBigDecimal("localtotalsettleamt");
        BigDecimal mainExchangeRate = mainDataEntity.getBigDecimal("exchangerate");
        String mainSide = ResManager.loadKDString("主方",
                "SettleRecordSaveValidateOp_side_main", "fi-arapcommon");

        // The main side is always checked first, even when there are no entry rows.
        validateSingleAmt(mainSide, mainBillNo, mainSettleAmt, mainLocalAmt, mainExchangeRate, mainQuotation, tolerance);

        // ========== 校验各辅方 ==========
        if (entryCollection == null) {
            // With no entry collection, only the main side has been checked.
            return;
        }
        for (DynamicObject entry : entryCollection) {
            String subBillNo = entry.getString("billnum");
            BigDecimal subSettleAmt = entry.getBigDecimal("settleamt");
            BigDecimal subLocalAmt = entry.getBigDecimal("localsettleamt");
            BigDecimal subExchangeRate = entry.getBigDecimal("e_exchangerate");
            // 辅方标价为空时沿用主方的标价
            String subQuotation = entry.getString("e_quotation");
            // An entry row with a null or empty e_quotation is computed with the main side's
            // quotation.
            if (subQuotation == null || subQuotation.isEmpty()) {
                subQuotation = mainQuotation;
            }
            String subSide = ResManager.loadKDString("辅方[%1$s]",
                    "SettleRecordSaveValidateOp_side_sub", "fi-arapcommon", subBillNo);

            // The error message names the main bill number; the entry's billnum appears only
            // inside the side label.
            validateSingleAmt(subSide, mainBillNo, subSettleAmt, subLocalAmt, subExchangeRate, subQuotation, tolerance);
        }
    }

    /**
     * 校验单个参与方的本位币金额精度。
     * 公式：settleamt x 标价/汇率，并对比原始存储的localsettleamt，与容差做精度校验
     *
     * <p>标价（Quotation）含义：</p>
     * <ul>
     *   <li>quotation='1'（间接标价法）：本位币金额 = settleamt / exchangerate</li>
     *   <li>其他（直接标价法）：本位币金额 = settleamt x exchangerate</li>
     * </ul>
     *
     * @param side           参与方标识（用于错误提示，如"主方"或"辅方[ABC001]"）
     * @param mainBillNo     主表单据编号（用于错误提示）
     * @param settleAmt      结算金额
     * @param storedLocalAmt 存储的本位币金额
     * @param exchangeRate   汇率
     * @param quotation      标价（'1'=间接标价法，其他=直接标价法）
     * @param tolerance      精度容差，超出则抛异常
     */
    private void validateSingleAmt(String side, String mainBillNo, BigDecimal settleAmt,
                                   BigDecimal storedLocalAmt, BigDecimal exchangeRate, String quotation,
                                   BigDecimal tolerance) {
        // A missing amount, local amount or rate skips the check rather than failing it.
        if (settleAmt == null || storedLocalAmt == null || exchangeRate == null) {
            return;
        }
        // 结算金额为0，无需校验
        if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // 汇率为0时无法计算，跳过校验（避免除零异常）
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        // 按标价公式计算期望本位币金额
        BigDecimal expectedLocal = AmountCompareHelper.calcExpectedLocal(settleAmt, exchangeRate, quotation);

        // 计算差额并判断是否超出容差
        BigDecimal diff = storedLocalAmt.subtract(expectedLocal).abs();

        // 当差额大于配置的精度值时，需要抛异常
        if (diff.compareTo(tolerance) > 0) {
            // 根据标价类型拼接公式字符串：间接标价法为除法，直接标价法为乘法
            String formulaDesc = "1".equals(quotation)
                    ? ResManager.loadKDString("%1$s ÷ %2$s(间接标价)",
                    "AmountCompareHelper_formula_indirect", "fi-arapcommon", settleAmt, exchangeRate)
                    : ResManager.loadKDString("%1$s × %2$s(直接标价)",
                    "AmountCompareHelper_formula_direct", "fi-arapcommon", settleAmt, exchangeRate);

            String errMsg = ResManager.loadKDString(
                    "%1$s结算本位币校验失败：主方单据[%2$s]，计算公式[%3$s]=期望本位币[%4$s]，实际本位币[%5$s]，差额[%6$s]，超出容差[%7$s]。",
                    "SettleRecordSaveValidateOp_02", "fi-arapcommon",
                    side, mainBillNo, formulaDesc, expectedLocal, storedLocalAmt, diff, tolerance);
            // The full message is logged before the exception is thrown to the caller.
            logger.error(errMsg);
            throw new KDBizException(errMsg);
        }
    }

}
