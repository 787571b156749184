/*
 * Moves financial settlement bills into the next period. executeNextPeriod resets bill dates, then
 * groups bills by billstatus. Saved bills are re-saved, and submitted bills are split by their
 * entries' locked amounts: settled ones are recorded as failures and unsettled ones are saved.
 * Under BOOK_BIZ_DUE_DATE, due dates are rebuilt from the payment plan before saving. Subclasses
 * supply the entry collection name and the locked-amount field that drive the settled check.
 */
package kd.fi.arapcommon.nextperiod.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.ProfitCenterHelper;
import kd.fi.arapcommon.nextperiod.enums.NextPeriodBillDateValueEnum;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodExecuteParam;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodResult;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;

/**
 * description: 财务结算单据转下期抽象
 *
 */
public abstract class AbstractFinBillNextPeriodTask extends AbstractNextPeriodTask {

    public AbstractFinBillNextPeriodTask(NextPeriodExecuteParam param) {
        super(param);
    }

    /**
     * 执行保存单据转下期
     */
    protected void executeSaveBillNextPeriod(List<DynamicObject> saveBills) {
        String entityName = getNextPeriodBillDateEnum().getEntityName();
        DynamicObject[] saveBillsArray = saveBills.toArray(new DynamicObject[0]);
        NextPeriodBillDateValueEnum paramValue = getNextPeriodBillDateValue();
        if (NextPeriodBillDateValueEnum.BOOK_BIZ_DUE_DATE == paramValue) {
            resetDueDate(saveBillsArray);
        }
        logger.info("==>更新【" + saveBillsArray.length + "】张保存状态的" + entityName);
        SaveServiceHelper.save(saveBillsArray);
    }

    /**
     * @description 重新计算到期日
     */
    protected void resetDueDate(DynamicObject[] bills) {
        long start = System.currentTimeMillis();
        String entityName = getNextPeriodBillDateEnum().getEntityName();
        if (bills == null) {
            logger.info("==>单据【" + entityName + "】本次不存在转下期在途单据，不处理到期日");
            return;
        }
        logger.info("==>计算【" + bills.length + "】张单据【" + entityName + "】到期日开始");
        // The order matters: the plan is split and rebuilt first, then split by profit center, and
        // only then is each header due date derived from the rebuilt plan.
        PlanSplitAndBuilder.splitAndBuild(bills);
        ProfitCenterHelper.planSplitWithProfitCenter(bills, isAr());
        //重新计算到期日
        for (DynamicObject bill : bills) {
            PlanSplitAndBuilder.setHeadDueDate(bill);
        }
        logger.info("==>计算【" + bills.length + "】张单据【" + entityName + "】到期日结束，耗时（" + getCostBySecond(start) + "）s");
    }

    /**
     * Name of the entry collection that filterSettledBills reads on each bill.
     */
    protected abstract String getEntry();

    /**
     * Field on each entry that holds the locked amount; a null value is treated as zero.
     */
    protected abstract String getLockedFieldName();

    /**
     * 过滤结算/未结算单据
     *
     * @param isSettle 是否结算完成
     */
    protected List<DynamicObject> filterSettledBills(List<DynamicObject> bills, boolean isSettle) {
        // The two modes partition a list. true keeps bills with any nonzero locked entry, and
        // false keeps bills whose entries are all zero. For example, entries locked 0 and 50 count
        // as settled, while 0 and null count as unsettled. A bill with no entries has anyMatch
        // false and allMatch true, so it counts as unsettled.
        List<DynamicObject> filterBills = new ArrayList<>();
        //存在锁定金额不为0的分录即视为已结算，不需要转下期
        if (isSettle) {
            filterBills = bills.stream().filter(bill -> {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(getEntry());
                return entries.stream().anyMatch(entry -> {
                    Object lockAmtObj = entry.get(getLockedFieldName());
                    BigDecimal lockAmt = lockAmtObj == null ? BigDecimal.ZERO : (BigDecimal) lockAmtObj;
                    return lockAmt.compareTo(BigDecimal.ZERO) != 0;
                });
            }).collect(Collectors.toList());
        } else {//核销/付款状态过滤：所有未结算的的，需要转下期，
            filterBills = bills.stream().filter(bill -> {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(getEntry());
                return entries.stream().allMatch(entry -> {
                    Object lockAmtObj = entry.get(getLockedFieldName());
                    BigDecimal lockAmt = lockAmtObj == null ? BigDecimal.ZERO : (BigDecimal) lockAmtObj;
                    return lockAmt.compareTo(BigDecimal.ZERO) == 0;
                });
            }).collect(Collectors.toList());
        }
        return filterBills;
    }

    protected NextPeriodResult executeSubmitBillNextPeriod(List<DynamicObject> submitBills, NextPeriodResult result) {
        String entityName = getNextPeriodBillDateEnum().getEntityName();
        // 提交态，需要先剔除已结算完成的
        List<DynamicObject> settledBills = filterSettledBills(submitBills, true);
        logger.info("==>【" + settledBills.size() + "】张【" + entityName + "】已结算无法自动转下期");
        // 已结算单据记为失败
        String msg = ResManager.loadKDString("单据已结算无法自动转下期。",
                "AbstractNextPeriodTask_2", "fi-arapcommon");
        // Settled bills are recorded as failures before any save is tried, so they stay failed
        // whatever the save does.
        setFailureDetailsForResult(result, settledBills, msg);
        List<DynamicObject> needHandleBills = filterSettledBills(submitBills, false);
        DynamicObject[] submitBillsArray = needHandleBills.toArray(new DynamicObject[0]);
        NextPeriodBillDateValueEnum paramValue = getNextPeriodBillDateValue();
        if (NextPeriodBillDateValueEnum.BOOK_BIZ_DUE_DATE == paramValue) {
            // Only the unsettled bills get their due dates recomputed and are saved.
            resetDueDate(submitBillsArray);
        }
        try {
            logger.info("==>更新【" + needHandleBills.size() + "】张提交状态的" + entityName);
            SaveServiceHelper.save(submitBillsArray);
            // 剩余处理结果
            setBillNoForResult(result, needHandleBills);
        } catch (Exception ex) {
            logger.error("提交态" + entityName + "转下期失败:。" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            // A save failure marks only the unsettled bills; the settled ones were already
            // recorded above.
            setFailureDetailsForResult(result, needHandleBills, ex.getMessage());
        }
        return result;
    }

    @Override
    protected NextPeriodResult executeNextPeriod(List<DynamicObject> bills, NextPeriodResult result) {
        String entityName = getNextPeriodBillDateEnum().getEntityName();
        if (bills == null) {
            logger.info("==>单据【" + entityName + "】本次不存在转下期在途单据");
            // A null list returns null instead of the result object.
            return null;
        }
        // 处理单据日期
        resetBillDate(bills);
        // groupingBy does not accept null keys, so a bill whose billstatus is null makes this
        // throw.
        Map<String, List<DynamicObject>> splitMap = bills.stream()
                .collect(Collectors.groupingBy(e -> e.getString("billstatus")));

        // 保存态
        List<DynamicObject> saveBills = splitMap.get(BillStatusEnum.SAVE.getValue());
        if (null != saveBills && saveBills.size() > 0) {
            logger.info("==>更新状态为【" + BillStatusEnum.SAVE.getName() + "】的【" + entityName + "】，共计【" + saveBills.size() + "】张");
            try {
                executeSaveBillNextPeriod(saveBills);
                // Bill numbers are recorded only after executeSaveBillNextPeriod returns without
                // an exception.
                setBillNoForResult(result, saveBills);
            } catch (Exception ex) {
                logger.error("保存态" + entityName + "转下期失败。" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                setFailureDetailsForResult(result, saveBills, ex.getMessage());
            }
        }
        // 提交态（需要剔除已结算完成的单据）
        List<DynamicObject> submitBills = splitMap.get(BillStatusEnum.SUBMIT.getValue());
        if (null != submitBills && submitBills.size() > 0) {
            logger.info("==>处理状态为【" + BillStatusEnum.SUBMIT.getName() + "】的【" + entityName + "】，共计【" + submitBills.size() + "】张");
            // The same result object already holds the save-status outcome, so returning the
            // submit result carries both.
            return executeSubmitBillNextPeriod(submitBills, result);
        }
        // Bills in any status other than save or submit are neither saved nor recorded in the
        // result.
        return result;
    }
}
