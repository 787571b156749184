/*
 * Runs the period rollover for one bill entity in one settlement organization. It loads the
 * current period's in-transit bills that match the check item's serialized condition, the
 * organization, the date range and the status filter. It then takes a network mutex lock on each
 * bill and passes the locked bills to the subclass's executeNextPeriod. Bills whose lock fails
 * become failure details in the result. Every lock that was granted is released in the finally
 * block, whether execution returns or throws. The date-assignment parameter is read once from the
 * AR or AP app parameters, cached, and also adds query fields.
 */
package kd.fi.arapcommon.nextperiod.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.nextperiod.enums.NextPeriodBillDateEnum;
import kd.fi.arapcommon.nextperiod.enums.NextPeriodBillDateValueEnum;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodExecuteParam;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodResult;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.CheckItemDetailInfo;

public abstract class AbstractNextPeriodTask implements Callable<NextPeriodResult> {
    protected static final Log logger = LogFactory.getLog(AbstractNextPeriodTask.class);

    /**
     * Separator used when joining selector field names into one property string.
     */
    public final String comma = ",";
    public final String HEAD_STATUS = "billstatus";
    public final String BOOK_DATE = "bookdate";
    public final String BIZ_DATE = "bizdate";
    public final String DUE_DATE = "duedate";


    /**
     * The operate key, client and group id are passed both when locks are acquired and when they
     * are released, so the two calls must stay identical to free the same locks.
     */
    public final String NET_CTRL_OPRATE_KEY = "modify";
    public final String NET_CTRL_GROUP_ID = "default_netctrl";
    public final String NET_CTRL_CLIENT = "web";


    /**
     * Set once by the public constructor and checked by NextPeriodExecuteParam.validate before any
     * other method can use it.
     */
    protected NextPeriodExecuteParam param = null;
    /**
     * Lazy cache filled by getNextPeriodBillDateValue; it stays null when the entity's parameter
     * is not defined.
     */
    protected NextPeriodBillDateValueEnum nextPeriodBillDateValue = null;

    /**
     * Private, so no instance can exist without an execute parameter.
     */
    private AbstractNextPeriodTask() {

    }

    public AbstractNextPeriodTask(NextPeriodExecuteParam param) {
        this.param = param;
        NextPeriodExecuteParam.validate(param);
    }


    protected abstract boolean isAr();

    protected abstract NextPeriodBillDateEnum getNextPeriodBillDateEnum();


    //region 供子类override的方法
    protected QFilter getBillFilter() {
        Set<String> statusSet = new HashSet<>();
        statusSet.add(BillStatusEnum.SAVE.getValue());
        statusSet.add(BillStatusEnum.SUBMIT.getValue());
        return new QFilter(HEAD_STATUS, "in", statusSet);
    }

    /**
     * Returns a new mutable set on every call, so overrides can add fields to it without affecting
     * other calls.
     */
    protected Set<String> getSelectors() {
        Set<String> selectors = new HashSet<>();
        selectors.add("id");
        selectors.add("billno");
        selectors.add("modifytime");
        selectors.add("modifier");
        return selectors;
    }

    /**
     * 更新单据的修改时间、修改人
     */
    protected void setModifyInfo(DynamicObject bill) {
        bill.set("modifytime", new java.util.Date());
        bill.set("modifier", RequestContext.get().getCurrUserId());
    }

    /**
     * 执行转下期操作
     *
     * @param bills  当前账套、当前结算组织在转下期检测中检测到的存在转下期在途的单据
     * @param result 转下期任务的输出结果
     */
    protected abstract NextPeriodResult executeNextPeriod(List<DynamicObject> bills, NextPeriodResult result) throws Exception;


    //endregion

    protected NextPeriodResult newNextPeriodResult() {
        String entityNum = getNextPeriodBillDateEnum().getEntityNum();
        return new NextPeriodResult().setOrgId((Long) param.getOrg().getPkValue())
                .setOrgName(param.getOrg().getString("name"))
                .setEntityNum(entityNum);
    }

    /**
     * A null list only logs; an empty list sets nothing.
     */
    protected void resetBillDate(List<DynamicObject> bills) {
        String entityName = getNextPeriodBillDateEnum().getEntityName();
        if (bills == null) {
            logger.info("==>单据【" + entityName + "】本次不存在转下期在途单据，不处理单据日期");
            return;
        }
        //获取当前单据的转下期业务日期赋值方式
        NextPeriodBillDateValueEnum paramValue = getNextPeriodBillDateValue();
        logger.info("==>根据转下期参数值【"+paramValue+"】设置单据日期开始");
        for (DynamicObject bill : bills) {
            // The modify time and modifier are stamped before the dates on every bill, whichever
            // branch runs.
            setModifyInfo(bill);
            switch (paramValue) {
                case BOOK_DATE:
                    bill.set("bookdate", param.getNextPeriodFirstDate());
                    break;
                case BOOK_BIZ_DATE:
                // Both values set bookdate and bizdate only; no branch here writes duedate.
                case BOOK_BIZ_DUE_DATE:
                    bill.set("bookdate", param.getNextPeriodFirstDate());
                    bill.set("bizdate", param.getNextPeriodFirstDate());
                    break;
                default:
                    String msg = ResManager.loadKDString("不支持的参数值%1$s。", "AbstractNextPeriodTask_0", "fi-arapcommon", new Object[0]);
                    throw new KDBizException(String.format(msg, paramValue));
            }
        }
    }

    /**
     * Integer division truncates, so 2999 elapsed milliseconds gives 1 second and 999 gives 0.
     */
    public static long getCostBySecond(long startTime) {
        return (System.currentTimeMillis() - startTime) / 1000;
    }


    /**
     * Builds the select string from getSelectors plus the parameter's value selectors. For
     * example, selectors {id, billno} and a value selector string "x" give "id,billno,x", with the
     * HashSet order unspecified. The comma is added only when something precedes it.
     */
    private String getSelectProperties() {
        StringBuilder buf = new StringBuilder(200);
        Set<String> fields = getSelectors();
        if (null != fields && fields.size() > 0) {
            buf.append(String.join(comma, fields));
        }
        NextPeriodBillDateValueEnum paramValue = getNextPeriodBillDateValue();
        if (null != paramValue) {
            String value = paramValue.getValueSelectors();
            if (!StringUtils.isEmpty(value)) {
                if (buf.length() > 0) {
                    buf.append(comma);
                }
                buf.append(value);
            }
        }
        return buf.toString();
    }

    /**
     * Throws when the subclass returns no enum and returns null without any lookup when the
     * parameter is undefined. Otherwise the first call reads the AR or AP app parameter for the
     * organization and caches the converted enum, and later calls return the cached value.
     */
    protected NextPeriodBillDateValueEnum getNextPeriodBillDateValue() {
        NextPeriodBillDateEnum paramEnum = getNextPeriodBillDateEnum();
        if (paramEnum == null) {
            String msg = ResManager.loadKDString("单据实体即使没有转下期参数也应该实现此方法，用于获取实体名。", "AbstractNextPeriodTask_3", "fi-arapcommon", new Object[0]);
            throw new KDBizException(msg);
        }

        if (!paramEnum.isDefined()) {
            return null;
        }
        if (null == nextPeriodBillDateValue) {
            long orgId = (long) param.getOrg().getPkValue();
            Object value = null;
            if (this.isAr()) {
                value = SystemParameterHelper.getARAppParameter(orgId, paramEnum.getValue());
            } else {
                value = SystemParameterHelper.getAPAppParameter(orgId, paramEnum.getValue());
            }
            nextPeriodBillDateValue = NextPeriodBillDateValueEnum.getEnum(value);
        }
        return nextPeriodBillDateValue;
    }

    /**
     * 查询本期发生的在转下期中作为核算方的在途单据
     */
    protected DynamicObject[] getNextPeriodBills() {
        CheckItemDetailInfo chkItem = param.getChkItem();
        String entityNum = chkItem.getCheckBillId();
        String checkCondition = chkItem.getCheckCondition();
        if (StringUtils.isEmpty(checkCondition)) {
            return null;
        }
        QFilter qFilter = QFilter.fromSerializedString(checkCondition);
        String periodPropName = chkItem.getPeriodPropName();
        List<QFilter> filters = new ArrayList<>();
        long orgId = (long) param.getOrg().getPkValue();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter(periodPropName, ">=", DateUtils.getDataFormat(param.getBeginDate(), true)));
        filters.add(new QFilter(periodPropName, "<=", DateUtils.getDataFormat(param.getEndDate(), false)));
        filters.add(qFilter);

        QFilter billFilter = getBillFilter();
        if (null != billFilter) {
            filters.add(billFilter);
        }
        return BusinessDataServiceHelper.load(entityNum, getSelectProperties(), filters.toArray(new QFilter[0]));
    }


    /**
     * 批量申请网络互斥锁
     */
    private Map<String, Boolean> tryNetCtrlDataMutex(DynamicObject[] bills) {
        String billEntity = getNextPeriodBillDateEnum().getEntityNum();
        List<Long> billIds = Arrays.stream(bills).map(bill -> (long) bill.getPkValue()).collect(Collectors.toList());
        return MutexLockHelper.batchRequireMutex(billEntity, billIds, NET_CTRL_OPRATE_KEY, true, NET_CTRL_CLIENT, NET_CTRL_GROUP_ID);
    }


    /**
     * A null error message is formatted as an empty string, so the third placeholder is always
     * filled.
     */
    protected String formatFailMsg(String entityName, String billNum, String errorMsg) {
        String msg = ResManager.loadKDString("%1$s 单据编号%2$s %3$s", "AbstractNextPeriodTask_1", "fi-arapcommon",
                new Object[0]);
        return String.format(msg, entityName, billNum, null == errorMsg ? "" : errorMsg);
    }

    /**
     * Adds one failure detail per bill keyed by its bill number; a null or empty list adds
     * nothing.
     */
    protected void setFailureDetailsForResult(NextPeriodResult result, List<DynamicObject> bills, String msg) {
        if (null == bills || bills.size() == 0) {
            return;
        }
        String entityName = getNextPeriodBillDateEnum().getEntityName();
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            result.addFailureDetail(billNo, formatFailMsg(entityName, billNo, msg));
        }
    }

    /**
     * Does nothing if either the result or the list is null.
     */
    protected void setBillNoForResult(NextPeriodResult result, List<DynamicObject> bills) {
        if (null == result || null == bills) {
            return;
        }
        List<String> billNos = bills.stream().map(e -> e.getString("billno")).collect(Collectors.toList());
        result.addSuccessBillNos(billNos);
    }

    @Override
    public NextPeriodResult call() throws Exception {
        String entityName = getNextPeriodBillDateEnum().getEntityName();
        String paramKey = getNextPeriodBillDateEnum().getValue();
        logger.info("单据【" + entityName + " 】转下期开始");
        // Called here to fill the cache so the log line below can report the parameter's
        // description.
        getNextPeriodBillDateValue();
        String orgName = param.getOrg().getString("name");
        logger.info("查询结算组织【" + orgName + "】下单据【" + entityName + " 】转下期修改日期参数【" + paramKey + "】的值为：【" + (null == this.nextPeriodBillDateValue ? "单据无此参数" : this.nextPeriodBillDateValue.getDescription()) + "】");
        logger.info("查询在途单据【" + entityName + "】信息开始");
        DynamicObject[] bills = getNextPeriodBills();
        int total = null == bills ? 0 : bills.length;
        logger.info("查询在途单据【" + entityName + "】信息结束，共【" + total + "】张单据待处理。");
        // With no bills the task returns null instead of an empty result, so callers must handle
        // null.
        if (total == 0) {
            return null;
        }
        List<DynamicObject> needHandleBills = new ArrayList<>();
        List<DynamicObject> failureBills = new ArrayList<>();
        NextPeriodResult result = this.newNextPeriodResult();
        //真正的执行
        try {
            Map<String, Boolean> lockMap = this.tryNetCtrlDataMutex(bills);
            for (DynamicObject bill : bills) {
                // Expects the lock map to hold an entry for every loaded bill id.
                if (lockMap.get(bill.getPkValue().toString())) {
                    needHandleBills.add(bill);
                } else {
                    failureBills.add(bill);
                }
            }
            if (failureBills.size() > 0) {
                logger.info("获取【" + failureBills.size() + "】张单据【" + entityName + "】网络互斥锁失败。");
                String msg = ResManager.loadKDString("申请网络互斥锁失败。", "AbstractNextPeriodTask_4", "fi-arapcommon", new Object[0]);
                this.setFailureDetailsForResult(result, failureBills, msg);
            }
            logger.info("执行【" + needHandleBills.size() + "】张单据【" + entityName + "】转下期");
            // Only successfully locked bills reach the subclass, and this list may be empty when
            // every lock failed.
            return this.executeNextPeriod(needHandleBills, result);
        } catch (Exception ex) {
            logger.error("执行【" + total + "】张单据【" + entityName + "】转下期异常。" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            // The exception is rethrown after logging; the finally block still releases the locks.
            throw ex;
        } finally {
            // Releases only the locks that were granted. If the lock request itself throws, this
            // list is still empty and nothing is released.
            if (needHandleBills.size() > 0) {
                Set<Long> ids = needHandleBills.stream().map(e -> (long) e.getPkValue()).collect(Collectors.toSet());
                String entityNum = getNextPeriodBillDateEnum().getEntityNum();
                MutexLockHelper.batchRelease(entityNum, ids, NET_CTRL_OPRATE_KEY, NET_CTRL_CLIENT, NET_CTRL_GROUP_ID);
            }
        }
    }
}
