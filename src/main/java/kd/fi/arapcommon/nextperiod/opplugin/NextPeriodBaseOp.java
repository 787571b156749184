/*
 * Runs the operation that moves open bills of selected organisations into the next accounting
 * period, for either receivables or payables depending on the close-account entity.
 * beginOperationTransaction checks initialisation and permissions, then builds one task per
 * registered bill entity per organisation from the active close-check items and each
 * organisation's current and next period. It takes a per-organisation lock, submits the tasks to a
 * thread pool, and waits for every Future. It writes an operation log per bill, merges the results
 * into one JSON message, and always releases the locks. After the transaction, a successful run
 * forwards the organisation numbers to a synchronisation API.
 */
package kd.fi.arapcommon.nextperiod.opplugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.ClosePeriodHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.nextperiod.task.AbstractNextPeriodTask;
import kd.fi.arapcommon.nextperiod.task.ap.ApInvoiceNextPeriodTask;
import kd.fi.arapcommon.nextperiod.task.ap.ApLiquidationNextPeriodTask;
import kd.fi.arapcommon.nextperiod.task.ap.BusApBillNextPeriodTask;
import kd.fi.arapcommon.nextperiod.task.ap.FinApBillNextPeriodTask;
import kd.fi.arapcommon.nextperiod.task.ar.ArLiquidationNextPeriodTask;
import kd.fi.arapcommon.nextperiod.task.ar.BusArBillNextPeriodTask;
import kd.fi.arapcommon.nextperiod.task.ar.FinArBillNextPeriodTask;
import kd.fi.arapcommon.nextperiod.task.ar.RevCfmBillNextPeriodTask;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodExecuteParam;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodResult;
import kd.fi.arapcommon.service.concurrency.BillConcuCtrlStrategyFactory;
import kd.fi.arapcommon.service.concurrency.ConcuCtrlBizEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.CheckItemDetailInfo;

/**
 * description: 单据转下期基类
 */
public class NextPeriodBaseOp extends AbstractOperationServicePlugIn {

    protected static final Log logger = LogFactory.getLog(NextPeriodBaseOp.class);
	/**
	 * Separator between the prefix, app id and org id in the lock key built by assembleLockKey.
	 */
	protected final String split_underline = "_";

    /**
     * key=单据实体编码
     */
    private final Map<String, Class<? extends AbstractNextPeriodTask>> nextPeriodMap = new HashMap<>(15);

    /**
     * Maps each bill entity number from a close-check item to the task class that handles it.
     * Entity numbers not put here are logged and skipped in getOrgTaskMap. It is called on every
     * beginOperationTransaction, and repeated puts just overwrite the same keys. Subclasses can
     * override it to change the set.
     */
    protected void registerNextPeriodMap() {
        nextPeriodMap.put("ar_finarbill", FinArBillNextPeriodTask.class);
        nextPeriodMap.put("ar_busbill", BusArBillNextPeriodTask.class);
        nextPeriodMap.put("ar_revcfmbill", RevCfmBillNextPeriodTask.class);
        nextPeriodMap.put("ar_liquidation", ArLiquidationNextPeriodTask.class);
        nextPeriodMap.put("ap_finapbill", FinApBillNextPeriodTask.class);
        nextPeriodMap.put("ap_busbill", BusApBillNextPeriodTask.class);
        nextPeriodMap.put("ap_invoice", ApInvoiceNextPeriodTask.class);
        nextPeriodMap.put("ap_liquidation", ApLiquidationNextPeriodTask.class);
    }

    /**
     * The AR/AP choice depends only on getCloseAccountEntity, so a subclass that returns another
     * entity switches every AR/AP branch in this class: app id, init entity, lock id, permission
     * item and thread pool.
     */
    protected boolean isAr() {
        return "ar_closeaccount".equals(this.getCloseAccountEntity());
    }

	/**
	 * Properties that onPreparePropertys adds to the load list so that org, isfinishinit and the
	 * entry fields are present on the data entities passed to the transaction events.
	 */
	public static final Set<String> NEXT_PERIOD_FIELDS = Sets.newHashSet("org", "isfinishinit", "currentdate",
			"startdate", "entryentity", "entryentity.failedmessage",
			"entryentity.billtype", "entryentity.count", "entryentity.duedate", "entryentity.status");


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> selector = e.getFieldKeys();
		// Adds to the framework's list in place; without this, getBoolean("isfinishinit") and
		// getDynamicObject("org") would read properties that were never loaded.
		selector.addAll(NEXT_PERIOD_FIELDS);
	}

    /**
     * Defaults to the AR close-account entity, so the base class behaves as AR unless a subclass
     * overrides this.
     */
    protected String getCloseAccountEntity() {
        return "ar_closeaccount";
    }

    private String getAppId() {
        return isAr() ? "ar" : "ap";
    }

    /**
     * Builds prefix_app_org, for example "<NEXT_PERIOD_PREFIX>_ar_100" for AR org 100, so AR and
     * AP locks on the same org never collide.
     */
    private String assembleLockKey(String orgid) {
        return BillConcuCtrlStrategyFactory.NEXT_PERIOD_PREFIX + split_underline + this.getAppId() + split_underline + orgid;
    }

    /**
     * Locks on the close-account entity with a biz key unique per app and org. The id set always
     * holds one fixed id chosen by isAr, so two runs conflict exactly when their biz keys match.
     * The returned strategy must be kept so that releaseCtrl can be called later.
     */
    private IBillConcurrencyCtrlStrategy tryLock(String orgId) {
        String entityNum = this.getCloseAccountEntity();
        Set<Long> ids = new HashSet<>();
        String biz = this.assembleLockKey(orgId);
        long virtualId = isAr() ? 11111111L : 22222222L;
        ids.add(virtualId);
        return ConcurrencyCtrlUtil.addCtrl(entityNum, biz, ids, false);
    }

    private AbstractNextPeriodTask createTask(Class<? extends AbstractNextPeriodTask> taskClass,
                                              NextPeriodExecuteParam param) {
        try {
            // Requires each task class to have a public constructor taking exactly one
            // NextPeriodExecuteParam. Any reflection failure, including an exception thrown inside
            // the constructor, becomes a KDBizException that names the class.
            Constructor<?> constructor = taskClass.getConstructor(NextPeriodExecuteParam.class);
            return (AbstractNextPeriodTask) constructor.newInstance(param);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("实例化转下期任务【%1$s】失败。",
                    "NextPeriodBaseOp_1", "fi-arapcommon");
            throw new KDBizException(String.format(msg, taskClass));
        }
    }

	/**
	 * 获取组织当期期间map
	 *
	 * @param infos
	 * @return key=组织 value=当期期间
	 */
	private Map<DynamicObject, DynamicObject> getOrgCurrentPeriodMap(DynamicObject[] infos) {
        // Records without an org are dropped here, so the query only sees real org ids.
        List<Long> orgIds = Arrays
                .stream(infos)
                .filter(e -> e.getDynamicObject("org") != null)
                .map(e -> (Long) e.getDynamicObject("org").getPkValue())
                .collect(Collectors.toList());
        // Only init records with isfinishinit true are loaded. An org that is not finished has no
        // entry, which getOrgTaskMap then reports as a missing current period.
        QFilter[] qFilters = {new QFilter("org", "in", orgIds),
                new QFilter("isfinishinit", "=", Boolean.TRUE)};
        String entity = isAr() ? "ar_init" : "ap_init";
        String selectors = "id, billno, org.id, org.number, org.name, curperiod.id, curperiod.number, curperiod.name, curperiod.begindate, curperiod.enddate";
        DynamicObject[] objects = BusinessDataServiceHelper.load(entity, selectors, qFilters);
        // Keys are the org DynamicObjects loaded here, not the ones on the incoming records, so
        // callers must match on primary key rather than on the map key. If two init records share
        // an org, the later curperiod wins.
        return Arrays.stream(objects).collect(Collectors.toMap(e -> (DynamicObject) e.get("org"),
                e -> (DynamicObject) e.get("curperiod"), (v1, v2) -> v2));
    }

    /**
     * 获取组织下一期间第一天
     *
     * @param orgCurrentPeriodMap key=组织 value=当期期间
     * @return key=组织 value=下一期间第一天
     */
    protected Map<Long, Date> getOrgNextPeriodFirstDayMap(Map<DynamicObject, DynamicObject> orgCurrentPeriodMap) {
        // Null input gives null, which getOrgTaskMap treats the same as an empty result.
        if (null == orgCurrentPeriodMap) {
            return null;
        }
        Map<Long, Date> orgNextPeriodFirstDayMap = new HashMap<>(orgCurrentPeriodMap.size());
        for (Map.Entry<DynamicObject, DynamicObject> entry : orgCurrentPeriodMap.entrySet()) {
            DynamicObject org = entry.getKey();
            DynamicObject curPeriod = entry.getValue();
            DynamicObject nextPeriod = null;
            // A lookup exception is only logged here. nextPeriod stays null and the check below
            // turns it into a business error naming the org, so one bad org aborts the whole run.
            try {
                nextPeriod = PeriodHelper.getNextPeriod((Long) curPeriod.getPkValue());
            } catch (Exception ex) {
                logger.info("获取组织【" + org.getString("name") + "】的下一期间失败"
                        + ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
            if (nextPeriod == null) {
                logger.error("获取组织{}下一期间失败", org.getString("name"));
                String msg = ResManager.loadKDString("获取组织%1$s的下一期间失败。",
                        "NextPeriodBaseOp_4", "fi-arapcommon");
                throw new KDBizException(String.format(msg, org.getString("name")));
            }
            // Stores the next period's begindate under the org id, for example org 100 with
            // current period 2 maps to period 3's begindate. This becomes nextPeriodFirstDate in
            // each task parameter.
            orgNextPeriodFirstDayMap.put((Long) org.getPkValue(), nextPeriod.getDate("begindate"));
        }
        return orgNextPeriodFirstDayMap;
	}

    /**
     * 获取到组织下单据转下期任务列表
     *
     * @param infos
     * @return
     */
    private Map<Long, List<AbstractNextPeriodTask>> getOrgTaskMap(DynamicObject[] infos) {
        Map<DynamicObject, DynamicObject> orgCurrentPeriodMap;
        logger.info("=>获取【"+infos.length+"】家组织的当前期间");
        orgCurrentPeriodMap = this.getOrgCurrentPeriodMap(infos);
        logger.info("=>获取【"+orgCurrentPeriodMap.size()+"】家组织下一期间的第一天");
        Map<Long, Date> nextPeriodFirstDayMap = this.getOrgNextPeriodFirstDayMap(orgCurrentPeriodMap);
        // Stops when no selected org has a finished initialisation with a resolvable next period.
        if (null == nextPeriodFirstDayMap || nextPeriodFirstDayMap.size() == 0) {
            String msg = ResManager.loadKDString("获取所选组织下一期间失败。",
                    "NextPeriodBaseOp_6", "fi-arapcommon");
            throw new KDBizException(msg);
        }
        // A TreeMap keeps orgs in ascending id order, so beginOperationTransaction takes the locks
        // and submits the tasks in that order.
        Map<Long, List<AbstractNextPeriodTask>> orgTaskMap = new TreeMap<>();
        for (DynamicObject info : infos) {
            DynamicObject org = info.getDynamicObject("org");
            final long orgId = (Long) org.getPkValue();
            List<CheckItemDetailInfo> chkItems = ClosePeriodHelper.getCheckItemList(isAr(), orgId);
            // Orgs without check items get no map entry and are only logged, so orgTaskMap stays
            // empty only if no selected org has any check item.
            if (chkItems.size() != 0) {
                DynamicObject currentPeriod = null;
                // Linear search by primary key, because the map keys are the init record's org
                // objects and not this record's org.
                for (Map.Entry<DynamicObject, DynamicObject> entry : orgCurrentPeriodMap.entrySet()) {
                    if (((Long) entry.getKey().getPkValue()).longValue() == orgId) {
                        currentPeriod = entry.getValue();
                        break;
                    }
                }
                if (null == currentPeriod) {
                    logger.error("获取组织{}当前期间失败", org.getString("name"));
                    String msg = ResManager.loadKDString("获取组织%1$s的当前期间失败。",
                            "NextPeriodBaseOp_5", "fi-arapcommon");
                    throw new KDBizException(String.format(msg, org.getString("name")));
                }
                Date currentDate = currentPeriod.getDate("begindate");
                Date endDate = currentPeriod.getDate("enddate");
                // Creates the org's list before the items are filtered, so an org whose items are
                // all skipped still has an entry with an empty task list, and it is still locked
                // later.
                List<AbstractNextPeriodTask> tasks = orgTaskMap.computeIfAbsent(orgId, k -> new ArrayList<>());
                for (CheckItemDetailInfo chkItem : chkItems) {
                    String checkCondition = chkItem.getCheckCondition();
                    // Items without a check condition produce no task.
                    if (StringUtils.isEmpty(checkCondition)) {
                        continue;
                    }
                    String entityNum = chkItem.getCheckBillId();
                    // The check item's bill id is used as the entity number key into
                    // nextPeriodMap; unregistered entities are skipped rather than failing.
                    Class<? extends AbstractNextPeriodTask> taskClass = nextPeriodMap.get(entityNum);
                    if (null == taskClass) {
                        logger.info("单据实体【" + entityNum + "】未被注册，不支持转下期请求.");
                        continue;
                    }
                    // Each task gets its own check item and the shared org. The period range is
                    // the current period's begin and end dates, formatted through DateUtils, and
                    // the target date is that org's next-period first day.
                    NextPeriodExecuteParam param =
                            new NextPeriodExecuteParam()
                                    .setChkItem(chkItem)
                                    .setOrg(org)
                                    .setBeginDate(DateUtils.getDataFormat(currentDate, true))
                                    .setEndDate(DateUtils.getDataFormat(endDate, false))
                                    .setNextPeriodFirstDate(nextPeriodFirstDayMap.get(orgId));
                    AbstractNextPeriodTask task = this.createTask(taskClass, param);
                    tasks.add(task);
                }
            } else {
                logger.info("【" + org.getString("name") + "】"
                        + "组织不存在【生效】状态【系统预设】的结账监控-结账检查项，不处理转下期请求.");
            }
        }
        return orgTaskMap;
    }

    /**
     * Writes one operation log per bill on the result's entity: every success bill number gets the
     * success text, and every failure entry uses its key as the bill number.
     */
    public void writeOpLog(NextPeriodResult result) {
        String entityNum = result.getEntityNum();
        List<String> successBillNos = result.getSuccessBillNos();
        String nextPeriod = ConcuCtrlBizEnum.NextPeriod.getValue();
        String successMsg = ResManager.loadKDString("单据转下期成功。", "NextPeriodBaseOp_2", "fi-arapcommon");
        for (String billNo : successBillNos) {
            LogUtil.addOpLog(entityNum, billNo, nextPeriod, successMsg, true);
        }
        Map<String, String> failureMap = result.getFailureDetails();
        String msg = ResManager.loadKDString("单据转下期失败。", "NextPeriodBaseOp_3", "fi-arapcommon");
        for (Map.Entry<String, String> entry : failureMap.entrySet()) {
            // The failure log text is the generic failure message, a full-width colon, then that
            // bill's own failure detail.
            LogUtil.addOpLog(entityNum, entry.getKey(), nextPeriod, msg + "：" + entry.getValue(), true);
        }
    }

    /**
     * 校验所选组织中，是否有【未结束初始化】的组织
     *
     * @param infos
     * @return 若为空则代表都结束初始化；否则代表有未结束初始化的组织。
     */
	private List<String> validateOrgInit(DynamicObject[] infos) {
        // Collects the names of all unfinished orgs instead of stopping at the first one, so the
        // error lists them all.
        List<String> orgNames = new ArrayList<>();
		for (DynamicObject closeAccountsInfo : infos) {
			DynamicObject org = closeAccountsInfo.getDynamicObject("org");
			boolean isFinishInit = closeAccountsInfo.getBoolean("isfinishinit");
            if (!isFinishInit) {
                orgNames.add(org.getString("name"));
            }
		}
		return orgNames;
	}

    private void validUserPermissions(DynamicObject[] infos) {
        // When CtBotpHelper.checkDeadLock returns true for this operation's options, the
        // permission check is skipped entirely.
        if (CtBotpHelper.checkDeadLock(this.operateOption)) return;
        String appId = isAr() ? "ar" : "ap";
        String entityId = this.getCloseAccountEntity();
        String permissionItemId = isAr() ? "5DG47J2M/GFF" : "5DG49CJ22T=N";
        Set<Long> orgIds = Arrays.stream(infos).map(e -> ((Long) e.getDynamicObject("org").getPkValue())).collect(Collectors.toSet());
        Map<Long, Boolean> orgPerm = BaseDataHelper.loadCurrentUserOrgPermissionMap(appId, entityId, permissionItemId, orgIds);
        // An org missing from the permission map counts as not permitted. Names go into a set, so
        // duplicate records for one org are listed once in the error.
        Set<String> orgNames = Arrays.stream(infos)
                .filter(info -> !orgPerm.getOrDefault(info.getDynamicObject("org").getPkValue(), false))
                .map(info -> info.getDynamicObject("org").getString("name"))
                .collect(Collectors.toSet());
        if (!orgNames.isEmpty()) {
            String msg = ResManager.loadKDString("当前用户没有【%1$s】组织【单据转下期】权限，请重新选择！",
                    "NextPeriodBaseOp_9", "fi-arapcommon");
            String comma = ResManager.loadKDString("，", "comma", "fi-arapcommon");
            throw new KDBizException(String.format(msg, String.join(comma, orgNames)));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        // With no data entities nothing runs: no validation, no locks, no message.
        if (null == infos) {
            return;
        }
        // Declared outside the try so the finally block can release every lock acquired before a
        // failure.
        final List<IBillConcurrencyCtrlStrategy> ctrlStrategies = new ArrayList<>();
        try {
            logger.info("=>校验【"+infos.length+"】家组织是否结束初始化");
            // The initialisation check runs before registration and permission checks, so an
            // unfinished org fails fast without any queries.
            List<String> orgInitFailNames = this.validateOrgInit(infos);
            if (orgInitFailNames.size() > 0) {
                String comma = ResManager.loadKDString("，", "comma", "fi-arapcommon");
                String message = ResManager.loadKDString("组织“%s”未结束初始化，无法进行转下期操作。",
                        "NextPeriodValidatorBase_0", "fi-arapcommon");
                throw new KDBizException(String.format(message, String.join(comma, orgInitFailNames)));
            }
            logger.info("=>处理【"+infos.length+"】家组织转下期请求开始");
			// Must run before getOrgTaskMap; an empty nextPeriodMap would make every check item be
			// skipped as unregistered.
			this.registerNextPeriodMap();
            logger.info("=>校验用户是否有各组织转下期的权限");
            this.validUserPermissions(infos);
            logger.info("=>获取【"+infos.length+"】家组织转下期任务列表");
            Map<Long, List<AbstractNextPeriodTask>> orgTaskMap = getOrgTaskMap(infos);
            // Empty means no selected org had any close-check item, because orgs whose items were
            // all filtered out still leave an empty list.
            if (orgTaskMap.size() == 0) {
                String msg = ResManager.loadKDString(
                        "所选组织无法进行单据转下期：请检查结账监控-结账检查项-单据在途校验（生效且有检查条件）。",
                        "NextPeriodBaseOp_8", "fi-arapcommon");
                throw new KDBizException(msg);
            }
            // Org id to name for log lines; for duplicate org ids the last name wins.
            Map<Long, String> orgMap = Arrays
                    .stream(infos)
                    .map(info -> info.getDynamicObject("org"))
                    .collect(Collectors.toMap(org -> (Long) org.getPkValue(),
                            org -> org.getString("name"), (k1, k2) -> k2));
            logger.info("=>多线程执行【"+orgTaskMap.size()+"】家组织转下期任务");
            Map<Long, List<Future<NextPeriodResult>>> orgTaskResultMap = new HashMap<>();
            TaskType taskType = isAr()
                    ? TaskType.FI_AR_NEXT_PERIOD_POOL_TASK : TaskType.FI_AP_NEXT_PERIOD_POOL_TASK;
            for (Map.Entry<Long, List<AbstractNextPeriodTask>> entry : orgTaskMap.entrySet()) {
                Long orgId = entry.getKey();
                String orgName = orgMap.get(orgId);
                logger.info("=>获取组织【"+orgName+"】【"+getAppId()+"】单据转下期互斥锁");
                // Each lock is recorded right after it is taken, so a failure while locking a
                // later org still releases the earlier ones in finally.
                ctrlStrategies.add(tryLock(orgId.toString()));
                List<AbstractNextPeriodTask> tasks = entry.getValue();
                logger.info("=>组织【"+orgName+"】提交【"+tasks.size()+"】个转下期任务");
                List<Future<NextPeriodResult>> results = orgTaskResultMap.computeIfAbsent(orgId, k -> new ArrayList<>());
                for (AbstractNextPeriodTask task : tasks) {
                    // All tasks of all orgs are submitted before any result is awaited, so they
                    // can run in parallel on the AR or AP pool.
                    results.add(ThreadService.submit(task, taskType));
                }
            }

			// Accumulates success bill numbers, total failure count and failure details grouped by
			// each result's org name across all tasks.
			NextPeriodResult totalResult = new NextPeriodResult();
			Exception taskFailure = null;

            logger.info("=>获取执行结果，并组装消息");
            for (Map.Entry<Long, List<Future<NextPeriodResult>>> entry : orgTaskResultMap.entrySet()) {
                Long orgId = entry.getKey();
                String orgName = orgMap.get(orgId);
                List<Future<NextPeriodResult>> results = entry.getValue();
                // future.get blocks until each task finishes, so the locks are held until every
                // submitted task has completed or failed.
                for (Future<NextPeriodResult> future : results) {
                    try {
                        // A null result is skipped: nothing is logged and no counts are added.
                        NextPeriodResult result = future.get();
                        if (null == result) {
                            continue;
                        }
                        String entityNum = result.getEntityNum();
                        this.writeOpLog(result);
                        int successCount = result.getSuccessBillNos().size();
                        int failureCount = result.getFailureDetails().size();
                        totalResult.addSuccessBillNos(result.getSuccessBillNos());
                        totalResult.addTotalFailureCount(failureCount);
                        totalResult.setTotalFailureDetails(result.getOrgName(), result.getFailureDetails().values());
                        logger.info("=>组织【"+orgName+"】单据【"+entityNum+"】转下期结果：成功【"+successCount+"】笔，失败【"+failureCount+"】笔");
                    } catch (Exception ex) {
                        // A failure in one task is logged and kept; the remaining futures are
                        // still read and the operation then reports failure.
                        logger.error("获取组织【" + orgName + "】转下期处理结果失败."
                                + ExceptionUtils.getExceptionStackTraceMessage(ex));
                        if (null == taskFailure) {
                            taskFailure = ex;
                        }
                    }
                }
            }

            if (null != taskFailure) {
                throw taskFailure;
            }
            // Success here only means the run finished; per-bill failures travel in the JSON
            // message as counts and details.
            this.getOperationResult().setSuccess(true);
            this.getOperationResult().setMessage(JSON.toJSONString(totalResult));

        } catch (Exception ex) {
            // Any exception, such as validation, permission, period, lock or task errors, turns
            // into a failed result carrying the exception message.
            this.getOperationResult().setSuccess(false);
            this.getOperationResult().setMessage(ex.getMessage());
            logger.error("组织转下期处理失败:" + ExceptionUtils.getExceptionStackTraceMessage(ex));
        } finally {
            // Runs on both paths: successPkIds is cleared and setShowMessage is set to false
            // before the locks are released.
            this.getOperationResult().getSuccessPkIds().clear();
            this.getOperationResult().setShowMessage(false);
            logger.info("=>释放【"+ctrlStrategies.size()+"】家组织单据转下期互斥锁");
            // Releases every lock acquired, even when the run failed partway through.
            for (IBillConcurrencyCtrlStrategy ctrlStrategy : ctrlStrategies) {
                ctrlStrategy.releaseCtrl();
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs after the transaction, so the synchronisation call below only follows a completed
        // beginOperationTransaction.
        super.endOperationTransaction(e);
        ctOperation(e);
    }

    private void ctOperation(EndOperationTransactionArgs e) {
        // Reads the result set in beginOperationTransaction; a failed run triggers no
        // synchronisation call.
        if(!this.operationResult.isSuccess()) return;
        DynamicObject[] entities = e.getDataEntities();
        CtHelper.invokeGroupCt(entities, "org", tenantParam -> {
            List<DynamicObject> bills = tenantParam.getBills();
            // Collects the distinct org numbers of the bills in this tenant group; an empty group
            // makes no call.
            Set<String> orgNumbers = bills.stream().map(d -> d.getDynamicObject("org").getString("number")).collect(Collectors.toSet());
            if (orgNumbers == null || orgNumbers.isEmpty()) return;
            CtsyTenant tenant = tenantParam.getTenant();
            Map<String, Object> param = new HashMap<>();
            param.put("orgNumbers", orgNumbers);
            param.put("entityKey", this.billEntityType.getName());
            // Sends the org numbers and this operation's bill entity name to the NEXT_PERIOD API
            // for the tenant of this group.
            CtBotpHelper.ctSyncDoApi(tenant, ApiUrlEnum.NEXT_PERIOD.getValue(), param);
        });
    }

}
