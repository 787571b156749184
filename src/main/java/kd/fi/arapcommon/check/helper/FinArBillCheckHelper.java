/*
 * Validates that the settlement and lock amounts on finance receivable bills agree with each
 * other, and that settled local-currency amounts match original amounts converted at the bill's
 * exchange rate. The id-set entry point loads the bills with the fields it needs. It looks up each
 * organization's settlement parameter once, then runs the parameter-driven lock/settle check and
 * then the local-amount check for every bill. Each row-level rule goes to
 * AmountCompareHelper.compare with its own localized message. The local-amount check logs and
 * throws AmountCheckExecption when a difference exceeds the configured tolerance. The one-argument
 * lock/settle overload applies every rule regardless of settlement status or parameter.
 */
package kd.fi.arapcommon.check.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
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
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 账表校验之：财务应收单
 *
 */
public class FinArBillCheckHelper {
    /**
     * Written to only by checkLocalAmtConsistency, which logs the formatted failure message
     * immediately before throwing.
     */
    private final static Log logger = LogFactory.getLog(FinArBillCheckHelper.class);
    /**
     * Returns without querying when ids is null or empty; otherwise every loaded bill is checked
     * in the order load returns them, and nothing is returned beyond what the called checks raise.
     */
    public static void checkLockAndSettleField(Set<Long> ids) {
        if (ObjectUtils.isEmpty(ids)) {
            return;
        }
        // 查询财务应收单
        DynamicObject[] bills = BusinessDataServiceHelper.load("ar_finarbill",
                "billno,org,recamount,unsettleamount,settleamount,settlestatus," +
                        "e_recamount,e_lockedamt,e_unlockamt,e_settledamt,e_unsettleamt," +
                        "planpricetax,planlockedamt,unplanlockamt,plansettledamt,unplansettleamt," +
                        "exchangerate,quotation,basecurrency.amtprecision,entry.e_settledlocalamt",
                new QFilter[]{new QFilter("id", "in", ids)});
        // Ends quietly when no bill matches the given ids.
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }

        // Caches the settlement parameter by organization id; ArApHelper.getArSettleParam is
        // called only when the map has no usable entry for that org, so later bills of the same
        // org can reuse the first result.
        Map<Long, Integer> arSettleParamMap = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            Long orgId = bill.getLong("org.id");
            // The 0 here is overwritten on both branches below; note that the two-argument check
            // runs its per-row rules only for the values 1 and 2.
            int arSettleParam = 0;
            if (ObjectUtils.isEmpty(arSettleParamMap.get(orgId))) {
                arSettleParam = ArApHelper.getArSettleParam(orgId);
                arSettleParamMap.put(orgId, arSettleParam);
            } else {
                arSettleParam = arSettleParamMap.get(orgId);
            }

            // For each bill the lock/settle rules run first, using that bill's own org parameter,
            // and only then is the settled local amount examined.
            checkLockAndSettleField(bill, arSettleParam);
            //校验结算本位币是否与结算原币金额*汇率一致
            checkLocalAmtConsistency(bill);
        }
    }

    /**
     * Unlike the two-argument overload, every header, detail-row, plan-row and total rule runs
     * here unconditionally: no settlement-status gate applies, and no parameter chooses between
     * detail and plan rows.
     */
    public static void checkLockAndSettleField(DynamicObject bill) {
        String billno = bill.getString("billno");

        // 校验单据头未结算金额必须同应收金额方向一致，且不能大于应收金额
        AmountCompareHelper.compare(billno, bill, "recamount", "unsettleamount", ResManager.loadKDString("单据头未结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_0", "fi-arapcommon", new Object[0]));

        // 校验单据头已结算金额必须同应收金额方向一致，且不能大于应收金额
        AmountCompareHelper.compare(billno, bill, "recamount", "settleamount", ResManager.loadKDString("单据头已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_1", "fi-arapcommon", new Object[0]));

        // 物料明细行
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("entry");
        // Running totals of unlocked and unsettled detail amounts, compared after the plan loop
        // against the matching plan-row totals.
        BigDecimal detailEntryUnLockSum = BigDecimal.ZERO;
        BigDecimal detailEntryUnSettleSum = BigDecimal.ZERO;
        for (DynamicObject detailEntry : detailEntrys) {
            // 校验未结算金额必须同应收金额方向一致，且不能大于应收金额
            AmountCompareHelper.compare(billno, detailEntry, "e_recamount", "e_unsettleamt", ResManager.loadKDString("明细分录未结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_2", "fi-arapcommon", new Object[0]));

            // 校验已结算金额必须同应收金额方向一致，且不能大于应收金额
            AmountCompareHelper.compare(billno, detailEntry, "e_recamount", "e_settledamt", ResManager.loadKDString("明细分录已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_3", "fi-arapcommon", new Object[0]));

            // 校验同一行的未结算金额+已结算金额=应收金额
            AmountCompareHelper.compare(billno, detailEntry, "e_recamount", "e_unsettleamt", "e_settledamt", ResManager.loadKDString("明细分录的“未结算金额”与“已结算金额”之和不等于表头的“应收金额”。", "FinArBillCheckHelper_4", "fi-arapcommon", new Object[0]));

            // 校验未锁定金额必须同应收金额方向一致，且不能大于应收金额
            AmountCompareHelper.compare(billno, detailEntry, "e_recamount", "e_unlockamt", ResManager.loadKDString("明细分录未锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_5", "fi-arapcommon", new Object[0]));

            // 校验已锁定金额必须同应收金额方向一致，且不能大于应收金额
            AmountCompareHelper.compare(billno, detailEntry, "e_recamount", "e_lockedamt", ResManager.loadKDString("明细分录已锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_6", "fi-arapcommon", new Object[0]));

            // 校验同一行的未锁定金额+已锁定金额=应收金额
            AmountCompareHelper.compare(billno, detailEntry, "e_recamount", "e_unlockamt", "e_lockedamt", ResManager.loadKDString("明细分录的“未锁定金额”与“已锁定金额”之和不等于表头的“应收金额”。", "FinArBillCheckHelper_7", "fi-arapcommon", new Object[0]));

            // Summed across all detail rows; e.g. rows with unlocked 30 and 70 give 100, which
            // must equal the plan rows' unlocked total.
            detailEntryUnLockSum = detailEntryUnLockSum.add(detailEntry.getBigDecimal("e_unlockamt"));
            detailEntryUnSettleSum = detailEntryUnSettleSum.add(detailEntry.getBigDecimal("e_unsettleamt"));
        }

        // 计划行
        DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
        // Plan-row counterparts of the detail totals; plan rows use their own fields, with
        // planpricetax acting as the receivable amount and unplanlockamt and unplansettleamt as
        // the unlocked and unsettled amounts.
        BigDecimal planEntryUnLockSum = BigDecimal.ZERO;
        BigDecimal planEntryUnSettleSum = BigDecimal.ZERO;
        for (DynamicObject planEntry : planEntrys) {
            // 校验未结算金额必须同应收金额方向一致，且不能大于应收金额
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplansettleamt", ResManager.loadKDString("计划行分录未结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_10", "fi-arapcommon", new Object[0]));

            // 校验已结算金额必须同应收金额方向一致，且不能大于应收金额
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "plansettledamt", ResManager.loadKDString("计划行分录已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_11", "fi-arapcommon", new Object[0]));

            // 校验同一行的未结算金额+已结算金额=应收金额
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplansettleamt", "plansettledamt", ResManager.loadKDString("计划行分录的“未结算金额”与“已结算金额”之和不等于“应收金额”。", "FinArBillCheckHelper_12", "fi-arapcommon", new Object[0]));

            // 校验未锁定金额必须同应收金额方向一致，且不能大于应收金额
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplanlockamt", ResManager.loadKDString("计划行分录未锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_13", "fi-arapcommon", new Object[0]));

            // 校验已锁定金额必须同应收金额方向一致，且不能大于应收金额
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "planlockedamt", ResManager.loadKDString("计划行分录已锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_14", "fi-arapcommon", new Object[0]));

            // 校验同一行的未锁定金额+已锁定金额=应收金额
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplanlockamt", "planlockedamt", ResManager.loadKDString("计划行分录(未锁定金额+已锁定金额)不等于应收金额。", "FinArBillCheckHelper_15", "fi-arapcommon", new Object[0]));

            // 校验计划行的已结算金额必须同已锁定金额方向一致，且不能大于已锁定金额
            AmountCompareHelper.compare(billno, planEntry, "planlockedamt", "plansettledamt", ResManager.loadKDString("计划行已结算金额须同已锁定金额方向一致且不能大于已锁定金额。", "FinApBillCheckHelper_16", "fi-arapcommon", new Object[0]));

            // 校验同一行的未结算金额必须同未锁定金额方向一致，且不能小于未锁定金额
            AmountCompareHelper.compare(billno, planEntry, "unplansettleamt", "unplanlockamt", ResManager.loadKDString("计划行未结算金额须同未锁定金额方向一致且不能小于未锁定金额。", "FinApBillCheckHelper_17", "fi-arapcommon", new Object[0]));

            // Same accumulation as for detail rows, feeding the two total formulas that follow the
            // loop.
            planEntryUnLockSum = planEntryUnLockSum.add(planEntry.getBigDecimal("unplanlockamt"));
            planEntryUnSettleSum = planEntryUnSettleSum.add(planEntry.getBigDecimal("unplansettleamt"));
        }

        //公式一：物料明细未锁定金额合计 = 计划行未锁定金额合计
        AmountCompareHelper.compare(billno, detailEntryUnLockSum, planEntryUnLockSum, ResManager.loadKDString("物料明细未锁定金额合计与计划行未锁定金额合计不一致。", "FinApBillCheckHelper_18", "fi-arapcommon", new Object[0]));

        // 公式二：物料明细未结算金额合计=计划行未结算金额合计
        AmountCompareHelper.compare(billno, detailEntryUnSettleSum, planEntryUnSettleSum, ResManager.loadKDString("物料明细未结算金额合计与计划行未结算金额合计不一致。", "FinApBillCheckHelper_19", "fi-arapcommon", new Object[0]));
    }

    /**
     * 校验账表单据含有财务应收单字段
     *
     * @param bill 含有应收单字段的单据
     * @param arSettleParam 结算参数：1 按物料行结算，2 按计划行结算
     */
    public static void checkLockAndSettleField(DynamicObject bill, int arSettleParam) {
        String billno = bill.getString("billno");
        // Only the statuses unsettle and settled enable the header rules and the
        // detail-versus-plan total rules; any other status skips both, while the rows are still
        // summed.
        String settleStatus = bill.getString("settlestatus");
        // 未结算或已结算时，校验单据头相关字段
        if ("unsettle".equals(settleStatus) || "settled".equals(settleStatus)) {
            // 校验单据头未结算金额必须同应收金额方向一致，且不能大于应收金额
            AmountCompareHelper.compare(billno, bill, "recamount", "unsettleamount", ResManager.loadKDString("单据头未结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_0", "fi-arapcommon", new Object[0]));

            // 校验单据头已结算金额必须同应收金额方向一致，且不能大于应收金额
            AmountCompareHelper.compare(billno, bill, "recamount", "settleamount", ResManager.loadKDString("单据头已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_1", "fi-arapcommon", new Object[0]));
        }

        // 物料明细行
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("entry");
        // These totals accumulate for every row even when arSettleParam is not 1, because the
        // final total comparison depends on the settlement status, not on the parameter.
        BigDecimal detailEntryUnLockSum = BigDecimal.ZERO;
        BigDecimal detailEntryUnSettleSum = BigDecimal.ZERO;
        // With parameter 1 (settle by material row) each detail row gets the full rule set; with
        // any other value its amounts are only added to the totals.
        for (DynamicObject detailEntry : detailEntrys) {
            // 结算参数按物料行结算时校验明细分录
            if (1 == arSettleParam) {
                // 校验未结算金额必须同应收金额方向一致，且不能大于应收金额
                AmountCompareHelper.compare(billno, detailEntry, "e_recamount", "e_unsettleamt", ResManager.loadKDString("明细分录未结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_2", "fi-arapcommon", new Object[0]));

                // 校验已结算金额必须同应收金额方向一致，且不能大于应收金额
                AmountCompareHelper.compare(billno, detailEntry, "e_recamount", "e_settledamt", ResManager.loadKDString("明细分录已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_3", "fi-arapcommon", new Object[0]));

                // 校验同一行的未结算金额+已结算金额=应收金额
                AmountCompareHelper.compare(billno, detailEntry, "e_recamount", "e_unsettleamt", "e_settledamt", ResManager.loadKDString("明细分录的“未结算金额”与“已结算金额”之和不等于表头的“应收金额”。", "FinArBillCheckHelper_4", "fi-arapcommon", new Object[0]));

                // 校验未锁定金额必须同应收金额方向一致，且不能大于应收金额
                AmountCompareHelper.compare(billno, detailEntry, "e_recamount", "e_unlockamt", ResManager.loadKDString("明细分录未锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_5", "fi-arapcommon", new Object[0]));

                // 校验已锁定金额必须同应收金额方向一致，且不能大于应收金额
                AmountCompareHelper.compare(billno, detailEntry, "e_recamount", "e_lockedamt", ResManager.loadKDString("明细分录已锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_6", "fi-arapcommon", new Object[0]));

                // 校验同一行的未锁定金额+已锁定金额=应收金额
                AmountCompareHelper.compare(billno, detailEntry, "e_recamount", "e_unlockamt", "e_lockedamt", ResManager.loadKDString("明细分录的“未锁定金额”与“已锁定金额”之和不等于表头的“应收金额”。", "FinArBillCheckHelper_7", "fi-arapcommon", new Object[0]));
            }
            // Runs outside the parameter branch, so the detail totals always cover every row.
            detailEntryUnLockSum = detailEntryUnLockSum.add(detailEntry.getBigDecimal("e_unlockamt"));
            detailEntryUnSettleSum = detailEntryUnSettleSum.add(detailEntry.getBigDecimal("e_unsettleamt"));
        }

        // 计划行
        DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
        BigDecimal planEntryUnLockSum = BigDecimal.ZERO;
        BigDecimal planEntryUnSettleSum = BigDecimal.ZERO;
        // With parameter 2 (settle by plan row) each plan row gets the full rule set, including
        // the cross-field rules that tie settled to locked and unsettled to unlocked; any other
        // value leaves only the summing.
        for (DynamicObject planEntry : planEntrys) {
            // 结算参数按计划行结算
            if (2 == arSettleParam) {
                // 校验未结算金额必须同应收金额方向一致，且不能大于应收金额
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplansettleamt", ResManager.loadKDString("计划行分录未结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_10", "fi-arapcommon", new Object[0]));

                // 校验已结算金额必须同应收金额方向一致，且不能大于应收金额
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "plansettledamt", ResManager.loadKDString("计划行分录已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_11", "fi-arapcommon", new Object[0]));

                // 校验同一行的未结算金额+已结算金额=应收金额
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplansettleamt", "plansettledamt", ResManager.loadKDString("计划行分录的“未结算金额”与“已结算金额”之和不等于“应收金额”。", "FinArBillCheckHelper_12", "fi-arapcommon", new Object[0]));

                // 校验未锁定金额必须同应收金额方向一致，且不能大于应收金额
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplanlockamt", ResManager.loadKDString("计划行分录未锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_13", "fi-arapcommon", new Object[0]));

                // 校验已锁定金额必须同应收金额方向一致，且不能大于应收金额
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "planlockedamt", ResManager.loadKDString("计划行分录已锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_14", "fi-arapcommon", new Object[0]));

                // 校验同一行的未锁定金额+已锁定金额=应收金额
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplanlockamt", "planlockedamt", ResManager.loadKDString("计划行分录(未锁定金额+已锁定金额)不等于应收金额。", "FinArBillCheckHelper_15", "fi-arapcommon", new Object[0]));

                // 校验计划行的已结算金额必须同已锁定金额方向一致，且不能大于已锁定金额
                AmountCompareHelper.compare(billno, planEntry, "planlockedamt", "plansettledamt", ResManager.loadKDString("计划行已结算金额须同已锁定金额方向一致且不能大于已锁定金额。", "FinApBillCheckHelper_16", "fi-arapcommon", new Object[0]));
                //校验未结算金额不能小于未锁定金额
                AmountCompareHelper.compare(billno, planEntry, "unplansettleamt", "unplanlockamt", ResManager.loadKDString("计划行未结算金额须同未锁定金额方向一致且不能小于未锁定金额。", "FinApBillCheckHelper_17", "fi-arapcommon", new Object[0]));
            }
            // Summed regardless of the parameter so the total check below compares complete sides;
            // e.g. a bill with parameter 1 and status settled still has its plan-row unlocked
            // total checked against the detail-row one.
            planEntryUnLockSum = planEntryUnLockSum.add(planEntry.getBigDecimal("unplanlockamt"));
            planEntryUnSettleSum = planEntryUnSettleSum.add(planEntry.getBigDecimal("unplansettleamt"));
        }
        // 未结算或已结算时，校验明细与计划行合计
        if ("unsettle".equals(settleStatus) || "settled".equals(settleStatus)) {
            // 公式1：物料明细未锁定金额合计 = 计划行未锁定金额合计
            AmountCompareHelper.compare(billno, detailEntryUnLockSum, planEntryUnLockSum, ResManager.loadKDString("物料明细未锁定金额合计与计划行未锁定金额合计不一致。", "FinApBillCheckHelper_18", "fi-arapcommon", new Object[0]));

            // 公式2：物料明细未结算金额合计=计划行未结算金额合计
            AmountCompareHelper.compare(billno, detailEntryUnSettleSum, planEntryUnSettleSum, ResManager.loadKDString("物料明细未结算金额合计与计划行未结算金额合计不一致。", "FinApBillCheckHelper_19", "fi-arapcommon", new Object[0]));
        }
    }


    /**
     * 校验结算原币金额×汇率，是否与结算本位币金额一致
     * @param bill 财务应收单单据
     */
    public static void checkLocalAmtConsistency(DynamicObject bill) {
        // Rate and quotation mode come from the bill header and apply to every detail row.
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        String quotation = bill.getString("quotation");
        if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0
                || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
            // A missing, zero or unit rate skips the whole bill: at rate 1, multiplying and
            // dividing give the same result, and with zero the indirect division in the formula
            // below cannot be done.
            return;
        }
        // Read once per bill; this is the largest absolute gap accepted between the actual and
        // expected local amounts.
        BigDecimal tolerance = AmountCompareHelper.getToleranceFromConfig();
        String billno = bill.getString("billno");
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("entry");
        for (DynamicObject detailEntry : detailEntrys) {
            // Only settled amounts are compared: e_settledamt in original currency against
            // e_settledlocalamt in local currency.
            BigDecimal origAmt = detailEntry.getBigDecimal("e_settledamt");
            BigDecimal localAmt = detailEntry.getBigDecimal("e_settledlocalamt");
            // Rows missing either amount are skipped rather than treated as zero.
            if (origAmt == null || localAmt == null) {
                continue;
            }
            // A zero settled original amount is skipped, so an unsettled row never fails here even
            // if its local amount is non-zero.
            if (origAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // 直接标价：本位币 = 原币 × 汇率；间接标价：本位币 = 原币 ÷ 汇率
            BigDecimal expectedLocal = AmountCompareHelper.calcExpectedLocal(
                    origAmt, exchangeRate, quotation);
            // Taking the absolute value measures over- and under-stated local amounts, and
            // negative amounts, the same way; e.g. original 100 at direct rate 7 expects 700, and
            // an actual 700.50 gives diff 0.50, which fails against a tolerance of 0.01.
            BigDecimal diff = localAmt.subtract(expectedLocal).abs();
            // Strictly greater, so a difference exactly equal to the tolerance passes.
            if (diff.compareTo(tolerance) > 0) {
                // Quotation "1" is described as indirect (division) and any other value as direct
                // (multiplication); this choice affects only the wording of the message.
                String formulaDesc = "1".equals(quotation)
                        ? ResManager.loadKDString("%1$s ÷ %2$s(间接标价)",
                        "AmountCompareHelper_formula_indirect", "fi-arapcommon",
                        new Object[]{origAmt, exchangeRate})
                        : ResManager.loadKDString("%1$s × %2$s(直接标价)",
                        "AmountCompareHelper_formula_direct", "fi-arapcommon",
                        new Object[]{origAmt, exchangeRate});
                // The message carries the bill number, formula, expected and actual local amounts,
                // difference and tolerance, so the failing row can be traced from the log alone.
                String errMsg = ResManager.loadKDString(
                        "财务应收单[%1$s]明细分录结算本位币校验失败：计算公式[%2$s]=期望本位币[%3$s]，实际本位币[%4$s]，差额[%5$s]，超出容差[%6$s]。",
                        "FinArBillCheckHelper_30", "fi-arapcommon",
                        new Object[]{billno, formulaDesc, expectedLocal, localAmt, diff, tolerance});
                logger.error(errMsg);
                // The first failing row ends the check: later rows of this bill are not examined,
                // and in the id-set entry point neither are later bills.
                throw new AmountCheckExecption(new ErrorCode("FinArBillCheckHelper_30", errMsg));
            }
        }
    }
}
