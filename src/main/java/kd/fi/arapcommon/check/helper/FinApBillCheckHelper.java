/*
 * Checks that payable bills keep their settlement, lock and invoicing amounts consistent, throwing
 * AmountCheckExecption for local-amount and invoicing mismatches and handing every other
 * comparison, with its message, to AmountCompareHelper. The id-based entry points load each bill
 * with the fields the later checks read, look up each organisation's payable settlement parameter
 * once, and pass each bill to the per-bill field check and then to the local-amount check. The
 * per-bill variants use that parameter to decide whether detail rows, plan rows or neither get
 * row-level checks. Detail and plan rows are always summed, and the totals are compared against
 * each other.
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
 * @描述 财务应付单校验工具类
 */
public class FinApBillCheckHelper {


    /**
     * Used only by checkLocalAmtConsistency, which logs the full mismatch message just before
     * throwing.
     */
    private static final Log logger = LogFactory.getLog(FinApBillCheckHelper.class);

    /**
     * 按组织的应付结算参数校验财务应付单的结算金额、锁定金额字段，并校验结算本位币一致性
     *
     * @param ids
     */
    public static void checkLockAndSettleField(Set<Long> ids) {
        // A null or empty id set is a no-op, so no load query runs.
        if (ObjectUtils.isEmpty(ids)) return;
        // 财务应付单相关字段
        String selectProperties = "billno,org,pricetaxtotal,unsettleamount,settleamount,settlestatus,e_pricetaxtotal,lockedamt,unlockamt,settledamt,unsettleamt,planpricetax,planlockedamt,unplanlockamt,plansettledamt,unplansettleamt,exchangerate,quotation,basecurrency.amtprecision,detailentry.settledamtbase";
        // The select list must hold every field read below, including basecurrency.amtprecision
        // and detailentry.settledamtbase. Removing a field here leaves the per-bill checks reading
        // a property that was never loaded.
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", selectProperties, new QFilter[]{new QFilter("id", "in", ids)});
        // If none of the ids match a bill, nothing is checked and nothing is thrown.
        if (ObjectUtils.isEmpty(bills)) return;
        // Per-call cache from organisation id to settlement parameter, so bills sharing an
        // organisation call ArApHelper.getApSettleParam only once within this call. The cache is
        // not kept between calls.
        Map<Long, Integer> apSettleParamMap = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            Long orgId = bill.getLong("org.id");
            int apSettleParam = 0;
            // 按组织缓存应付结算参数
            if (ObjectUtils.isEmpty(apSettleParamMap.get(orgId))) {
                // On a miss, the parameter is fetched and stored so later bills of the same
                // organisation take the else branch.
                apSettleParam = ArApHelper.getApSettleParam(orgId);
                apSettleParamMap.put(orgId, apSettleParam);
            } else {
                apSettleParam = apSettleParamMap.get(orgId).intValue();
            }
            // The field checks run before the local-amount check for each bill. A local-amount
            // mismatch throws AmountCheckExecption and ends the loop, so bills after it are not
            // checked.
            checkLockAndSettleField(bill, apSettleParam);
            // 校验本位币金额一致性：外币单据的结算本位币是否符合汇率公式计算结果
            checkLocalAmtConsistency(bill);
        }
    }

    /**
     * 校验财务应付单的结算金额、锁定金额字段
     * 1）结算状态为未结算或已结算时，表头未结算金额、已结算金额须同应付金额方向一致且不能大于应付金额
     * 2）应付结算参数为1时，校验明细分录的未结算、已结算、未锁定、已锁定金额
     * 3）应付结算参数为2时，校验计划行的未结算、已结算、未锁定、已锁定金额
     * 4）结算状态为未结算或已结算时，明细分录与计划行的未锁定金额合计、未结算金额合计须一致
     *
     * @param bill
     * @param apSettleParam
     */
    public static void checkLockAndSettleField(DynamicObject bill, int apSettleParam) {
        // The bill number goes to every comparison so the reported message can name the failing
        // bill.
        String billno = bill.getString("billno");
        String settleStatus = bill.getString("settlestatus");
        // Header amounts and the detail-versus-plan totals are compared only when settlestatus is
        // "unsettle" or "settled". Any other status skips both, while row-level checks still
        // follow apSettleParam.
        if ("unsettle".equals(settleStatus) || "settled".equals(settleStatus)) {
            AmountCompareHelper.compare(billno, bill, "pricetaxtotal", "unsettleamount", ResManager.loadKDString("单据头未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_0", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, bill, "pricetaxtotal", "settleamount", ResManager.loadKDString("单据头已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_1", "fi-arapcommon", new Object[0]));
        }
        // Detail rows are always walked: apSettleParam only decides whether each row is compared,
        // not whether it is summed.
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("detailentry");
        // 明细分录未锁定--所有明细未锁定金额合计
        BigDecimal detailEntryUnLockSum = BigDecimal.ZERO;
        // 明细分录未结算--所有明细未结算金额合计
        BigDecimal detailEntryUnSettleSum = BigDecimal.ZERO;
        for (DynamicObject detailEntry : detailEntrys) {
            // A parameter of 1 selects detail rows for the row-level checks. Any other value,
            // including 2 or an unmatched value, leaves detail rows unchecked here.
            if (1 == apSettleParam) {
                AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "unsettleamt", ResManager.loadKDString("明细分录未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_2", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "settledamt", ResManager.loadKDString("明细分录已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_3", "fi-arapcommon", new Object[0]));
                // This form takes two amount fields against e_pricetaxtotal. Its message pairs
                // unsettleamt and settledamt as the two parts that should add up to the payable
                // amount.
                AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "unsettleamt", "settledamt", ResManager.loadKDString("明细分录(未结算金额+已结算金额)不等于应付金额。", "FinApBillCheckHelper_4", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "unlockamt", ResManager.loadKDString("明细分录未锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_5", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "lockedamt", ResManager.loadKDString("明细分录已锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_6", "fi-arapcommon", new Object[0]));
                // The same pairing as above, applied to unlockamt and lockedamt against
                // e_pricetaxtotal.
                AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "unlockamt", "lockedamt", ResManager.loadKDString("明细分录(未锁定金额+已锁定金额)不等于应付金额。", "FinApBillCheckHelper_7", "fi-arapcommon", new Object[0]));
            }
            // These sums feed the comparison at the end for every parameter value. For example,
            // detail unlock amounts 60 and 40 give 100.
            detailEntryUnLockSum = detailEntryUnLockSum.add(detailEntry.getBigDecimal("unlockamt"));
            detailEntryUnSettleSum = detailEntryUnSettleSum.add(detailEntry.getBigDecimal("unsettleamt"));
        }
        // 计划行未锁定--所有计划行未锁定金额合计
        BigDecimal planEntryUnLockSum = BigDecimal.ZERO;
        // 计划行未结算--所有计划行未结算金额合计
        BigDecimal planEntryUnSettleSum = BigDecimal.ZERO;
        // Plan rows are read from "planentity", a collection that is never named in the select
        // list of the id-based loader.
        DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntrys) {
            // A parameter of 2 selects plan rows for the row-level checks, mirroring the detail
            // branch. When it is 1, plan rows are only summed.
            if (2 == apSettleParam) {
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplansettleamt", ResManager.loadKDString("计划行分录未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_10", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "plansettledamt", ResManager.loadKDString("计划行分录已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_11", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplansettleamt", "plansettledamt", ResManager.loadKDString("计划行分录(未结算金额+已结算金额)不等于应付金额。", "FinApBillCheckHelper_12", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplanlockamt", ResManager.loadKDString("计划行分录未锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_13", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "planlockedamt", ResManager.loadKDString("计划行分录已锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_14", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplanlockamt", "planlockedamt", ResManager.loadKDString("计划行分录(未锁定金额+已锁定金额)不等于应付金额。", "FinApBillCheckHelper_15", "fi-arapcommon", new Object[0]));
                // Here planlockedamt, not planpricetax, is the base: per its message, the settled
                // amount must follow the locked amount's sign and not exceed it.
                AmountCompareHelper.compare(billno, planEntry, "planlockedamt", "plansettledamt", ResManager.loadKDString("计划行已结算金额须同已锁定金额方向一致且不能大于已锁定金额。", "FinApBillCheckHelper_16", "fi-arapcommon", new Object[0]));
                // The argument order flips the bound: per its message, unplansettleamt must be at
                // least unplanlockamt in the same direction.
                AmountCompareHelper.compare(billno, planEntry, "unplansettleamt", "unplanlockamt", ResManager.loadKDString("计划行未结算金额须同未锁定金额方向一致且不能小于未锁定金额。", "FinApBillCheckHelper_17", "fi-arapcommon", new Object[0]));
            }
            // Sums the plan rows the same way as the detail rows. Plan unlock amounts 70 and 30
            // also give 100, matching the detail example above.
            planEntryUnLockSum = planEntryUnLockSum.add(planEntry.getBigDecimal("unplanlockamt"));
            planEntryUnSettleSum = planEntryUnSettleSum.add(planEntry.getBigDecimal("unplansettleamt"));
        }
        if ("unsettle".equals(settleStatus) || "settled".equals(settleStatus)) {
            // Compares the two unlock totals built above. With detail 60+40 and plan 70+30, both
            // sides are 100, even though the rows differ individually.
            AmountCompareHelper.compare(billno, detailEntryUnLockSum, planEntryUnLockSum, ResManager.loadKDString("物料明细未锁定金额合计与计划行未锁定金额合计不一致。", "FinApBillCheckHelper_18", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, detailEntryUnSettleSum, planEntryUnSettleSum, ResManager.loadKDString("物料明细未结算金额合计与计划行未结算金额合计不一致。", "FinApBillCheckHelper_19", "fi-arapcommon", new Object[0]));
        }
    }

    /**
     * 校验财务应付单的结算金额、锁定金额字段
     * <p>
     * 与checkLockAndSettleField(bill, apSettleParam)相同，但合计校验只比较明细分录与计划行的未结算金额合计
     *
     * @param bill
     * @param apSettleParam
     */
    public static void checkLockAndSettleFieldNew(DynamicObject bill, int apSettleParam) {
        // Same flow as checkLockAndSettleField(bill, apSettleParam): status-gated header checks,
        // then detail rows under parameter 1 and plan rows under parameter 2.
        String billno = bill.getString("billno");
        String settleStatus = bill.getString("settlestatus");
        if ("unsettle".equals(settleStatus) || "settled".equals(settleStatus)) {
            AmountCompareHelper.compare(billno, bill, "pricetaxtotal", "unsettleamount", ResManager.loadKDString("单据头未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_0", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, bill, "pricetaxtotal", "settleamount", ResManager.loadKDString("单据头已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_1", "fi-arapcommon", new Object[0]));
        }
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("detailentry");
        BigDecimal detailEntryUnLockSum = BigDecimal.ZERO;
        BigDecimal detailEntryUnSettleSum = BigDecimal.ZERO;
        // Each detail row adds to the sums whatever the parameter, so the total check below sees
        // every row.
        for (DynamicObject detailEntry : detailEntrys) {
            if (1 == apSettleParam) {
                AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "unsettleamt", ResManager.loadKDString("明细分录未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_2", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "settledamt", ResManager.loadKDString("明细分录已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_3", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "unsettleamt", "settledamt", ResManager.loadKDString("明细分录(未结算金额+已结算金额)不等于应付金额。", "FinApBillCheckHelper_4", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "unlockamt", ResManager.loadKDString("明细分录未锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_5", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "lockedamt", ResManager.loadKDString("明细分录已锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_6", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "unlockamt", "lockedamt", ResManager.loadKDString("明细分录(未锁定金额+已锁定金额)不等于应付金额。", "FinApBillCheckHelper_7", "fi-arapcommon", new Object[0]));
            }
            detailEntryUnLockSum = detailEntryUnLockSum.add(detailEntry.getBigDecimal("unlockamt"));
            detailEntryUnSettleSum = detailEntryUnSettleSum.add(detailEntry.getBigDecimal("unsettleamt"));
        }
        BigDecimal planEntryUnLockSum = BigDecimal.ZERO;
        BigDecimal planEntryUnSettleSum = BigDecimal.ZERO;
        DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
        // Plan rows are summed for every parameter value. Row-level checks run only when the
        // parameter is 2.
        for (DynamicObject planEntry : planEntrys) {
            if (2 == apSettleParam) {
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplansettleamt", ResManager.loadKDString("计划行分录未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_10", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "plansettledamt", ResManager.loadKDString("计划行分录已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_11", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplansettleamt", "plansettledamt", ResManager.loadKDString("计划行分录(未结算金额+已结算金额)不等于应付金额。", "FinApBillCheckHelper_12", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplanlockamt", ResManager.loadKDString("计划行分录未锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_13", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "planlockedamt", ResManager.loadKDString("计划行分录已锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_14", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplanlockamt", "planlockedamt", ResManager.loadKDString("计划行分录(未锁定金额+已锁定金额)不等于应付金额。", "FinApBillCheckHelper_15", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, planEntry, "planlockedamt", "plansettledamt", ResManager.loadKDString("计划行已结算金额须同已锁定金额方向一致且不能大于已锁定金额。", "FinApBillCheckHelper_16", "fi-arapcommon", new Object[0]));
                AmountCompareHelper.compare(billno, planEntry, "unplansettleamt", "unplanlockamt", ResManager.loadKDString("计划行未结算金额须同未锁定金额方向一致且不能小于未锁定金额。", "FinApBillCheckHelper_17", "fi-arapcommon", new Object[0]));
            }
            planEntryUnLockSum = planEntryUnLockSum.add(planEntry.getBigDecimal("unplanlockamt"));
            planEntryUnSettleSum = planEntryUnSettleSum.add(planEntry.getBigDecimal("unplansettleamt"));
        }
        // Unlike the parameter-based variant, only the unsettled totals of detail and plan rows
        // are compared here.
        if ("unsettle".equals(settleStatus) || "settled".equals(settleStatus)) {
            AmountCompareHelper.compare(billno, detailEntryUnSettleSum, planEntryUnSettleSum, ResManager.loadKDString("物料明细未结算金额合计与计划行未结算金额合计不一致。", "FinApBillCheckHelper_19", "fi-arapcommon", new Object[0]));
        }
    }

    /**
     * 校验财务应付单的结算金额、锁定金额字段，不区分应付结算参数和结算状态
     * 1）表头未结算金额、已结算金额须同应付金额方向一致且不能大于应付金额
     * 2）明细分录的未结算、已结算、未锁定、已锁定金额
     * 3）计划行的未结算、已结算、未锁定、已锁定金额
     * 4）明细分录与计划行的未锁定金额合计、未结算金额合计须一致
     *
     * @param bill
     */
    public static void checkLockAndSettleField(DynamicObject bill) {
        // This variant runs every header, detail-row, plan-row and total check with no
        // settlestatus or parameter condition. A bill checked here must therefore satisfy both row
        // sets and both totals.
        String billno = bill.getString("billno");
        AmountCompareHelper.compare(billno, bill, "pricetaxtotal", "unsettleamount", ResManager.loadKDString("单据头未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_0", "fi-arapcommon", new Object[0]));
        AmountCompareHelper.compare(billno, bill, "pricetaxtotal", "settleamount", ResManager.loadKDString("单据头已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_1", "fi-arapcommon", new Object[0]));
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("detailentry");
        // 明细分录未锁定--所有明细未锁定金额合计
        BigDecimal detailEntryUnLockSum = BigDecimal.ZERO;
        // 明细分录未结算--所有明细未结算金额合计
        BigDecimal detailEntryUnSettleSum = BigDecimal.ZERO;
        // Every detail row gets all six comparisons and is then added to the unlock and unsettle
        // sums.
        for (DynamicObject detailEntry : detailEntrys) {
            AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "unsettleamt", ResManager.loadKDString("明细分录未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_2", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "settledamt", ResManager.loadKDString("明细分录已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_3", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "unsettleamt", "settledamt", ResManager.loadKDString("明细分录(未结算金额+已结算金额)不等于应付金额。", "FinApBillCheckHelper_4", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "unlockamt", ResManager.loadKDString("明细分录未锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_5", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "lockedamt", ResManager.loadKDString("明细分录已锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_6", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal", "unlockamt", "lockedamt", ResManager.loadKDString("明细分录(未锁定金额+已锁定金额)不等于应付金额。", "FinApBillCheckHelper_7", "fi-arapcommon", new Object[0]));
            detailEntryUnLockSum = detailEntryUnLockSum.add(detailEntry.getBigDecimal("unlockamt"));
            detailEntryUnSettleSum = detailEntryUnSettleSum.add(detailEntry.getBigDecimal("unsettleamt"));
        }
        // 计划行未锁定--所有计划行未锁定金额合计
        BigDecimal planEntryUnLockSum = BigDecimal.ZERO;
        // 计划行未结算--所有计划行未结算金额合计
        BigDecimal planEntryUnSettleSum = BigDecimal.ZERO;
        DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
        // Every plan row gets all eight comparisons, including the locked-versus-settled and
        // unsettled-versus-unlocked bounds.
        for (DynamicObject planEntry : planEntrys) {
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplansettleamt", ResManager.loadKDString("计划行分录未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_10", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "plansettledamt", ResManager.loadKDString("计划行分录已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_11", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplansettleamt", "plansettledamt", ResManager.loadKDString("计划行分录(未结算金额+已结算金额)不等于应付金额。", "FinApBillCheckHelper_12", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplanlockamt", ResManager.loadKDString("计划行分录未锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_13", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "planlockedamt", ResManager.loadKDString("计划行分录已锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_14", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplanlockamt", "planlockedamt", ResManager.loadKDString("计划行分录(未锁定金额+已锁定金额)不等于应付金额。", "FinApBillCheckHelper_15", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, planEntry, "planlockedamt", "plansettledamt", ResManager.loadKDString("计划行已结算金额须同已锁定金额方向一致且不能大于已锁定金额。", "FinApBillCheckHelper_16", "fi-arapcommon", new Object[0]));
            AmountCompareHelper.compare(billno, planEntry, "unplansettleamt", "unplanlockamt", ResManager.loadKDString("计划行未结算金额须同未锁定金额方向一致且不能小于未锁定金额。", "FinApBillCheckHelper_17", "fi-arapcommon", new Object[0]));
            planEntryUnLockSum = planEntryUnLockSum.add(planEntry.getBigDecimal("unplanlockamt"));
            planEntryUnSettleSum = planEntryUnSettleSum.add(planEntry.getBigDecimal("unplansettleamt"));
        }
        // The two totals are always compared here, whatever the bill's settlement status.
        AmountCompareHelper.compare(billno, detailEntryUnLockSum, planEntryUnLockSum, ResManager.loadKDString("物料明细未锁定金额合计与计划行未锁定金额合计不一致。", "FinApBillCheckHelper_18", "fi-arapcommon", new Object[0]));
        AmountCompareHelper.compare(billno, detailEntryUnSettleSum, planEntryUnSettleSum, ResManager.loadKDString("物料明细未结算金额合计与计划行未结算金额合计不一致。", "FinApBillCheckHelper_19", "fi-arapcommon", new Object[0]));
    }

    /**
     * 校验财务应付单明细分录结算本位币金额一致性
     * 判断外币单据的结算本位币是否符合汇率公式计算结果
     *
     * 间接标价法 (quotation=1): 本位币 = 原币 ÷ 汇率
     * 直接标价法 (其他): 本位币 = 原币 × 汇率
     * 误差容差取自配置
     *
     * @param bill 应付单DynamicObject
     */
    public static void checkLocalAmtConsistency(DynamicObject bill) {
        // The rate and quotation are header fields, so every detail row of the bill uses the same
        // formula.
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        String quotation = bill.getString("quotation");

        // 汇率为空、为0或为1时，跳过校验
        if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0 || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
            // compareTo ignores scale, so a rate stored as 1.0000 also skips, as do null and zero
            // rates. A rate of 1 is treated as a bill whose local and original amounts need no
            // conversion check.
            return;
        }

        // The tolerance is read once per bill, before the row loop, and applies to every row.
        BigDecimal tolerance = AmountCompareHelper.getToleranceFromConfig();
        String billno = bill.getString("billno");
        // settledamtbase must be loaded on the detail rows. The id-based loader selects it, but a
        // bill from elsewhere must carry it too.
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("detailentry");
        for (DynamicObject detailEntry : detailEntrys) {
            BigDecimal origAmt = detailEntry.getBigDecimal("settledamt");
            BigDecimal localAmt = detailEntry.getBigDecimal("settledamtbase");
            // A row missing either amount is skipped rather than reported.
            if (origAmt == null || localAmt == null) {
                continue;
            }
            // 原币金额为0时跳过
            if (origAmt.compareTo(BigDecimal.ZERO) == 0) {
                // A zero settled amount is skipped, so rows not yet settled never fail this check.
                continue;
            }
            // Expected local amount from the original amount, rate and quotation. For example, 100
            // at rate 7 gives 700 under the direct formula.
            BigDecimal expectedLocal = AmountCompareHelper.calcExpectedLocal(origAmt, exchangeRate, quotation);
            // The difference is absolute, so an actual value above or below the expected one
            // counts the same. For example, 700.05 against 700 gives 0.05.
            BigDecimal diff = localAmt.subtract(expectedLocal).abs();
            // Strictly greater than the tolerance fails, so a difference exactly equal to the
            // tolerance passes.
            if (diff.compareTo(tolerance) > 0) {
                String formulaDesc;
                // Must use the same "1" test as calcExpectedLocal's quotation handling, or the
                // message would describe the wrong formula.
                if ("1".equals(quotation)) {
                    formulaDesc = ResManager.loadKDString("%1$s ÷ %2$s(间接标价)", "AmountCompareHelper_formula_indirect", "fi-arapcommon",
                            new Object[]{origAmt, exchangeRate});
                } else {
                    formulaDesc = ResManager.loadKDString("%1$s × %2$s(直接标价)", "AmountCompareHelper_formula_direct", "fi-arapcommon",
                            new Object[]{origAmt, exchangeRate});
                }
                // The message carries the bill number, formula, expected and actual amounts,
                // difference and tolerance, so the failing figures can be read without
                // recomputing.
                String errMsg = ResManager.loadKDString("财务应付单[%1$s]明细分录结算本位币校验失败：计算公式[%2$s]=期望本位币[%3$s]，实际本位币[%4$s]，差额[%5$s]，超出容差[%6$s]。",
                        "FinApBillCheckHelper_30", "fi-arapcommon",
                        new Object[]{billno, formulaDesc, expectedLocal,
                                localAmt, diff, tolerance});
                logger.error(errMsg);
                // The first row over tolerance ends the check for the whole bill, so later rows
                // are not examined.
                throw new AmountCheckExecption(new ErrorCode("FinApBillCheckHelper_30", errMsg));
            }
        }
    }

    /**
     * 校验财务应付单明细tab字段
     * 1.明细分录的“未开票应付金额”和“已开票应付金额”须与“应付金额”方向一致；
     * 2.明细分录的“未开票应付金额”+“已开票应付金额” = “应付金额” ；
     * 3.表头“未开票应付金额” = 明细分录 “未开票应付金额”之和
     *
     * @param ids
     */
    public static void checkInvoiceAmountField(Set<Long> ids) {
        // Empty input returns before any load, mirroring checkLockAndSettleField(Set).
        if (ObjectUtils.isEmpty(ids)) return;
        // 财务应付单相关字段
        String selectProperties = "billno,pricetaxtotal,uninvoicedamt,detailentry.seq,e_pricetaxtotal,e_invoicedamt,e_uninvoicedamt";
        // Loads the bills by the same id filter as checkLockAndSettleField(Set).
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", selectProperties, new QFilter[]{new QFilter("id", "in", ids)});
        if (ObjectUtils.isEmpty(bills)) return;
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            // 记录明细汇总未开票应付金额
            BigDecimal sumEunInvoicedAmt = BigDecimal.ZERO;

            DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : detailEntry) {
                int seq = row.getInt("seq");
                BigDecimal e_pricetaxtotal = row.getBigDecimal("e_pricetaxtotal");
                BigDecimal e_uninvoicedamt = row.getBigDecimal("e_uninvoicedamt");
                BigDecimal e_invoicedamt = row.getBigDecimal("e_invoicedamt");
                //明细应付金额与未开票应付金额不同向
                if (e_pricetaxtotal.multiply(e_uninvoicedamt).compareTo(BigDecimal.ZERO) < 0) {
                    // The message template is localised first and then filled by String.format
                    // with the bill number and row seq.
                    ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("“%1$s”：明细第%2$s行反写异常，“未开票应付金额”与“应付金额”方向不一致或超过“应付金额”，操作失败。", "FinApBillCheckHelper_20", "fi-arapcommon", new Object[0]), billNo, Integer.valueOf(seq)));
                    // All four failures here share the ErrorCode id "ExecCtrlHelper_0"; only the
                    // message text tells them apart.
                    throw new AmountCheckExecption(errorCode);
                }
                //明细应付金额与已开票应付金额不同向
                if (e_pricetaxtotal.multiply(e_invoicedamt).compareTo(BigDecimal.ZERO) < 0) {
                    ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("“%1$s”：明细第%2$s行反写异常，“已开票应付金额”与“应付金额”方向不一致或超过“应付金额”，操作失败。", "FinApBillCheckHelper_21", "fi-arapcommon", new Object[0]), billNo, Integer.valueOf(seq)));
                    throw new AmountCheckExecption(errorCode);
                }
                //明细应付金额 = 明细未开票应付金额 + 明细已开票应付金额
                if (e_pricetaxtotal.compareTo(e_uninvoicedamt.add(e_invoicedamt)) != 0) {
                    ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("“%1$s”明细第%2$s行反写异常，未开票应付金额+已开票应付金额≠应付金额，操作失败。", "FinApBillCheckHelper_22", "fi-arapcommon", new Object[0]), billNo, Integer.valueOf(seq)));
                    throw new AmountCheckExecption(errorCode);
                }
                // Added only after the row passes all three checks, so the sum holds rows that
                // already balance.
                sumEunInvoicedAmt = sumEunInvoicedAmt.add(e_uninvoicedamt);
            }
            // The header must equal the row total exactly. For example, rows with 30 and 20
            // uninvoiced need a header of 50, and a bill with no rows needs a header of zero.
            if (bill.getBigDecimal("uninvoicedamt").compareTo(sumEunInvoicedAmt) != 0) {
                ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("“%1$s”：反写异常，明细“未开票应付金额”汇总不等于表头“未开票应付金额”，操作失败。", "FinApBillCheckHelper_23", "fi-arapcommon", new Object[0]), billNo));
                throw new AmountCheckExecption(errorCode);
            }
        }
    }
}
