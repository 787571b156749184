/*
 * Checks payment bills after amounts are written back. For each cas_paybill loaded by id, every
 * entry row's payable, settled and unsettled amounts are first compared through
 * AmountCompareHelper. Then each row's settled local-currency amount is compared with the amount
 * expected from the bill's exchange rate and quotation. The per-bill methods are public too, but
 * the bill they get must carry the fields the id-based loader selects. A local-amount mismatch
 * logs and throws AmountCheckExecption, which ends the remaining rows and bills.
 */
package kd.fi.arapcommon.check.helper;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.exception.AmountCheckExecption;

/**
 * @description 付款单校验Helper
 */
public class PayBillCheckHelper {
    private static final Log logger = LogFactory.getLog(PayBillCheckHelper.class);

    /**
     * Null or empty ids, or ids that match no stored payment bill, return without checking.
     * Otherwise every bill runs the settlement comparison before the local-amount check.
     */
    public static void checkLockAndSettleField(Set<Long> ids) {
        if (ObjectUtils.isEmpty(ids)) {
            return;
        }

        // The list must cover both checks: the entry amounts for the settlement comparisons,
        // exchangerate and payquotation for the conversion, and entry.e_settledlocalamt as the
        // actual local amount.
        String selectFields = "billno,"
            + "e_payableamt,e_settledamt,e_unsettledamt,"
            + "exchangerate,payquotation,"
            + "basecurrency.amtprecision,"
            + "entry.e_settledlocalamt";
        DynamicObject[] bills = BusinessDataServiceHelper.load("cas_paybill", selectFields, new QFilter[]{new QFilter("id", "in", ids)});
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }
        for (DynamicObject bill : bills) {
            // 校验：应付金额 == 已结算金额 + 未结算金额
            checkLockAndSettleField(bill);
            // 校验：单据级汇率换算一致性
            checkLocalAmtConsistency(bill);
        }
    }

    /**
     * 校验分录结算金额一致性
     */
    public static void checkLockAndSettleField(DynamicObject bill) {
        String billno = bill.getString("billno");
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("entry");
        for (DynamicObject detailEntry : detailEntrys) {
            // 明细分录未结算金额须同应付金额方向一致且不能大于应付金额
            AmountCompareHelper.compare(billno, detailEntry, "e_payableamt", "e_unsettledamt",
                ResManager.loadKDString("明细分录未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_2", "fi-arapcommon",
                    new Object[0]));
            // 明细分录已结算金额须同应付金额方向一致且不能大于应付金额
            AmountCompareHelper.compare(billno, detailEntry, "e_payableamt", "e_settledamt",
                ResManager.loadKDString("明细分录已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_3", "fi-arapcommon",
                    new Object[0]));
            // 明细分录未结算金额与已结算金额之和等于应付金额
            AmountCompareHelper.compare(billno, detailEntry, "e_payableamt", "e_unsettledamt", "e_settledamt",
                ResManager.loadKDString("明细分录(未结算金额+已结算金额)不等于应付金额。", "FinApBillCheckHelper_4", "fi-arapcommon",
                    new Object[0]));
        }
    }

    /**
     * 校验单据级汇率下的本位币换算一致性
     */
    public static void checkLocalAmtConsistency(DynamicObject bill) {
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        // payquotation decides how the error message describes the formula. "1" is shown as
        // division (indirect quotation); any other value, null included, is shown as
        // multiplication.
        String quotation = bill.getString("payquotation");
        
        // 1. 基础数据守护：如果汇率非法或为1（本位币），跳过
        if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0 
            || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
            // compareTo ignores scale, so a rate of 1.000000 or 0.00 also leaves the bill
            // unchecked.
            return;
        }

        // 2. 获取容差并循环校验分录
        BigDecimal tolerance = AmountCompareHelper.getToleranceFromConfig();
        String billno = bill.getString("billno");
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("entry");
        
        for (DynamicObject detailEntry : detailEntrys) {
            BigDecimal origAmt = detailEntry.getBigDecimal("e_settledamt");
            BigDecimal localAmt = detailEntry.getBigDecimal("e_settledlocalamt");
            // A row whose settled amount is missing or zero, or whose local amount is missing, is
            // skipped, so an unsettled row never fails here.
            if (origAmt == null || localAmt == null || origAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // 3. 计算期望本位币 (使用 Helper 统一计算逻辑)
            BigDecimal expectedLocal = AmountCompareHelper.calcExpectedLocal(origAmt, exchangeRate, quotation);

            // 4. 计算差额并比对容差
            BigDecimal diff = localAmt.subtract(expectedLocal).abs();
            // The absolute difference treats shortfall and overshoot alike: against an expected
            // 700.00, an actual 695.00 or 705.00 both give 5.00 and fail under a tolerance of
            // 0.01. A difference exactly equal to the tolerance passes.
            if (diff.compareTo(tolerance) > 0) {
                // This text only describes the calculation; the expected value itself comes from
                // calcExpectedLocal.
                String formulaDesc = "1".equals(quotation)
                    ? ResManager.loadKDString("%1$s ÷ %2$s(间接标价)", "AmountCompareHelper_formula_indirect", "fi-arapcommon", new Object[]{origAmt, exchangeRate})
                    : ResManager.loadKDString("%1$s × %2$s(直接标价)", "AmountCompareHelper_formula_direct", "fi-arapcommon", new Object[]{origAmt, exchangeRate});

                String errMsg = ResManager.loadKDString("付款单[%1$s]明细分录结算本位币校验失败：计算公式[%2$s]=期望本位币[%3$s]，实际本位币[%4$s]，差额[%5$s]，超出容差[%6$s]。",
                    "PayBillCheckHelper_30", "fi-arapcommon",
                    new Object[]{billno, formulaDesc, expectedLocal, localAmt, diff, tolerance});
                
                // Logged before the throw, so the details reach the log even if a caller catches
                // the exception.
                logger.error(errMsg); // 记录日志
                throw new AmountCheckExecption(new ErrorCode("PayBillCheckHelper_30", errMsg));
            }
        }
    }

}
