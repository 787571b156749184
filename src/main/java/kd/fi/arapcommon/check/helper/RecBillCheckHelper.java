/*
 * Checks receipt bills after amounts are written back, with the same two-stage flow as the
 * payment-bill checks. Each cas_recbill found by id has its entry rows compared for receivable,
 * settled and unsettled amounts through AmountCompareHelper. Then each row's settled local amount
 * is checked against the value expected from the bill's exchange rate and quotation field. A
 * conversion mismatch beyond the configured tolerance is logged and thrown as
 * AmountCheckExecption, which stops processing of the rest.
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
 * 收款单校验类
 *
 */
public class RecBillCheckHelper {
    private static final Log logger = LogFactory.getLog(RecBillCheckHelper.class);
    /**
     * Returns at once for null or empty ids or when nothing is loaded. Each bill gets the
     * settlement comparison first and the conversion check second, in that order.
     */
    public static void checkLockAndSettleField(Set<Long> ids) {
        if (ObjectUtils.isEmpty(ids)) {
            return;
        }

        // The receipt bill reads its pricing mode from quotation, not payquotation.
        // entry.e_settledlocalamt supplies the actual local amount for the conversion check.
        String selectFields = "billno,"
                + "e_receivableamt,e_settledamt,e_unsettledamt,"
                + "exchangerate,quotation,"
                + "basecurrency.amtprecision,"
                + "entry.e_settledlocalamt";
        DynamicObject[] bills = BusinessDataServiceHelper.load("cas_recbill", selectFields, new QFilter[]{new QFilter("id", "in", ids)});
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }

        for (DynamicObject bill : bills) {
            // 1. 结算金额校验
            checkLockAndSettleField(bill);
            // 2. 本位币换算一致性校验
            checkLocalAmtConsistency(bill);
        }
    }


    /**
     * description:校验结算表字段是否合法
     */
    public static void checkLockAndSettleField(DynamicObject bill) {

        String billno = bill.getString("billno");
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("entry");
        // All three comparisons use e_receivableamt as the reference. Each passes its own
        // localized message, so the rule being checked is named in any error the helper raises.
        for (DynamicObject detailEntry : detailEntrys) {
            // 校验明细分录未结算金额 <= 应收金额
            AmountCompareHelper.compare(billno, detailEntry, "e_receivableamt", "e_unsettledamt",
                    ResManager.loadKDString("明细分录未结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_2",
                            "fi-arapcommon", new Object[0]));
            // 校验明细分录已结算金额 <= 应收金额
            AmountCompareHelper.compare(billno, detailEntry, "e_receivableamt", "e_settledamt",
                    ResManager.loadKDString("明细分录已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_3",
                            "fi-arapcommon", new Object[0]));
            // 校验明细分录：未结算金额 + 已结算金额 = 应收金额
            AmountCompareHelper.compare(billno, detailEntry, "e_receivableamt", "e_unsettledamt", "e_settledamt",
                    ResManager.loadKDString("明细分录的“未结算金额”与“已结算金额”之和不等于表头的“应收金额”。",
                            "FinArBillCheckHelper_4", "fi-arapcommon", new Object[0]));
        }
    }

    /**
     * 校验单据级汇率下的本位币换算一致性
     */
    public static void checkLocalAmtConsistency(DynamicObject bill) {
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        // Only the text "1" makes the message show division; anything else, null included, shows
        // multiplication.
        String quotation = bill.getString("quotation");
        
        // 1. 基础数据守护：如果汇率非法或为1（本位币），跳过
        if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0 
            || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
            // A missing rate, or one equal to zero or one at any scale (for example 1.0000), means
            // no conversion is checked for this bill.
            return;
        }

        // 2. 获取容差并循环校验分录
        BigDecimal tolerance = AmountCompareHelper.getToleranceFromConfig();
        // The tolerance has just been read once and is used for every row of this bill.
        String billno = bill.getString("billno");
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("entry");
        
        for (DynamicObject detailEntry : detailEntrys) {
            BigDecimal origAmt = detailEntry.getBigDecimal("e_settledamt");
            BigDecimal localAmt = detailEntry.getBigDecimal("e_settledlocalamt");
            // Rows with nothing settled, or with no settled local amount, are left out, so they
            // cannot fail the conversion check.
            if (origAmt == null || localAmt == null || origAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // 3. 计算期望本位币 (使用 Helper 统一计算逻辑)
            BigDecimal expectedLocal = AmountCompareHelper.calcExpectedLocal(origAmt, exchangeRate, quotation);

            // 4. 计算差额并比对容差
            BigDecimal diff = localAmt.subtract(expectedLocal).abs();
            // Only a difference strictly above the tolerance fails. With a tolerance of 0.01 and
            // an expected 1000.00, an actual 1000.01 passes but 999.98 fails, with a difference of
            // 0.02.
            if (diff.compareTo(tolerance) > 0) {
                // The chosen formula string goes into the error text together with the expected
                // amount, actual amount, difference and tolerance.
                String formulaDesc = "1".equals(quotation)
                    ? ResManager.loadKDString("%1$s ÷ %2$s(间接标价)", "AmountCompareHelper_formula_indirect", "fi-arapcommon", new Object[]{origAmt, exchangeRate})
                    : ResManager.loadKDString("%1$s × %2$s(直接标价)", "AmountCompareHelper_formula_direct", "fi-arapcommon", new Object[]{origAmt, exchangeRate});

                String errMsg = ResManager.loadKDString("收款单[%1$s]明细分录结算本位币校验失败：计算公式[%2$s]=期望本位币[%3$s]，实际本位币[%4$s]，差额[%5$s]，超出容差[%6$s]。",
                    "RecBillCheckHelper_30", "fi-arapcommon",
                    new Object[]{billno, formulaDesc, expectedLocal, localAmt, diff, tolerance});
                
                // The message is written to the log before the exception is raised, so it stays on
                // record even when the exception is caught upstream.
                logger.error(errMsg); // 记录日志
                throw new AmountCheckExecption(new ErrorCode("RecBillCheckHelper_30", errMsg));
            }
        }
    }

}
