/*
 * Keeps upgrade task records in t_arap_upgradeconfig (head) and t_arap_upgradeentry (entries) on
 * the AP route, and starts upgrade plugins for them. batchExecute converts the request through
 * batchParamToConfigVO, which counts recent data to choose the interval, the date range and
 * whether the plugin runs in the background. It then replaces any earlier task of the same plugin
 * and runs the plugin's batchExecute. The row-writing methods follow a task's lifecycle:
 * updateUpgradeTask inserts or marks the head, createUpgradeTaskEntry adds entry rows and stores
 * their ids in the VOs, two entry updates wrap each run, and updateUpgradeTaskHeadAfterExecute
 * derives the head status from the entries. Each write runs in its own new transaction and only
 * logs its failures.
 */
package kd.fi.arapcommon.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.db.DbMocker;
import kd.fi.arapcommon.enums.UpgradeDataIntervalEnum;
import kd.fi.arapcommon.enums.UpgradeDataRangeEnum;
import kd.fi.arapcommon.enums.UpgradeExecuteStatusEnum;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;
import kd.fi.arapcommon.service.upgrade.IUpgradeHandle;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.BatchUpdateParam;
import kd.fi.arapcommon.vo.UpgradeConfigEntryVO;
import kd.fi.arapcommon.vo.UpgradeConfigVO;

/**
 * 该工具类用于往升级任务单中记录升级进度，以及创建分录
 */
public class UpgradeConfigHelper {

    private static final Log logger = LogFactory.getLog(UpgradeConfigHelper.class);

    /**
     * 查询截止日期前31天以来的数据量，并据此确定升级区间
     */
    public static UpgradeDataIntervalEnum getIntervalByDataCount(UpgradeConfigVO configVO) {
        if (configVO == null || ObjectUtils.isEmpty(configVO.getBizObj()) || ObjectUtils.isEmpty(configVO.getPlugin())) {
            throw new KDBizException(ResManager.loadKDString("参数存在问题，请确认相应入参值是否正确。", "UpgradeConfigHelper_0", "fi-arapcommon"));
        }
        // The plugin class is instantiated and cast to AbstractUpgradeHandle, so both bizObj and
        // plugin must be set and the plugin must extend that class.
        AbstractUpgradeHandle upgradeService = (AbstractUpgradeHandle) TypesContainer.createInstance(configVO.getPlugin());
        String upgradeEntryName = upgradeService.getUpgradeEntryName();
        DataSet dataSet = null;
        // New-version plugins are counted with SQL on the table alias and the plugin's date field.
        // With an entry table name, joined entry rows are counted instead of heads, e.g. select
        // count(b.fentryid) from <entry> b left join <table> a on b.fid = a.fid where a.<date> >=
        // ?, followed by " and " and the plugin filter when it has one. Other plugins are counted
        // through the ORM on bizObj with bizdate, ANDed with the plugin's QFilter when it returns
        // one.
        if (upgradeService.isNewVersion()) {
            String queryFilter = upgradeService.getQueryFilter();
            String sql;
            if (ObjectUtils.isEmpty(upgradeEntryName)) {
                sql = "select count(1) from " + configVO.getTableName() + " where " + upgradeService.getDateFieldName() + " >= ?";
            } else {
                sql = "select count(b.fentryid) from " + upgradeEntryName + " b left join " + configVO.getTableName()
                        + " a on b.fid = a.fid " + " where a." + upgradeService.getDateFieldName() + " >= ?";
            }
            if (!ObjectUtils.isEmpty(queryFilter)) {
                sql = sql + " and " + queryFilter;
            }
            // Both paths use the same lower bound: the date DateUtils.getLastDay derives from
            // dataEndTime and 31. It is bound as the only parameter, and the SQL path always uses
            // the ar route.
            Date lastMonth = DateUtils.getLastDay(configVO.getDataEndTime(), 31);
            dataSet = DbMocker.queryDataSet("querydatacount", new DBRoute("ar"), sql, new Object[]{lastMonth});
        } else {
            Date lastMonth = DateUtils.getLastDay(configVO.getDataEndTime(), 31);
            QFilter qFilter = new QFilter("bizdate", ">=", lastMonth);
            qFilter = upgradeService.getQFilter() == null ? qFilter : qFilter.and(upgradeService.getQFilter());
            dataSet = QueryServiceHelper.queryDataSet("querydatacount", configVO.getBizObj(), "count(1)", new QFilter[]{qFilter}, "");
        }
        // A count query returns exactly one row, and the column read must match the expression
        // chosen above, count(1) or count(b.fentryid).
        int count;
        try {
            count = dataSet.next().getInteger(ObjectUtils.isEmpty(upgradeEntryName) ? "count(1)" : "count(b.fentryid)");
        } finally {
            dataSet.close();
        }
        // 配置项可覆盖实际数据量
        String unRealDataCount = StdConfig.get("UpgradeConfigDataCount");
        if (!ObjectUtils.isEmpty(unRealDataCount)) {
            // A non-numeric config value makes parseInt throw, and that exception is not caught
            // here.
            count = Integer.parseInt(unRealDataCount);
        }
        return UpgradeDataIntervalEnum.getIntervalByDataCount(count);
    }

    /**
     * Order matters here. batchParamToConfigVO may set onlyInsertConfig on paramVO as a side
     * effect, and that flag is read after the delete to choose between inline and background
     * execution.
     */
    public static void batchExecute(BatchUpdateParam paramVO) {
        UpgradeConfigVO configVO = batchParamToConfigVO(paramVO);
        if (configVO == null || ObjectUtils.isEmpty(configVO.getBizObj()) || ObjectUtils.isEmpty(configVO.getPlugin())) {
            throw new KDBizException(ResManager.loadKDString("参数存在问题，请确认相应入参值是否正确。", "UpgradeConfigHelper_0", "fi-arapcommon"));
        }
        // 删除该插件已有的升级任务及分录
        try (DataSet dataSet = DB.queryDataSet("queryIsExist", DBRouteConst.AP, "select fid from t_arap_upgradeconfig where fplugin = ?;", new Object[]{paramVO.getPlugin()})) {
            // Only the first head row found for the plugin is removed, together with the entry rows
            // that share its fid.
            if (dataSet.hasNext()) {
                Long id = dataSet.next().getLong("fid");
                DB.execute(DBRouteConst.AP, "delete from t_arap_upgradeconfig where fid = ?", new Object[]{id});
                DB.execute(DBRouteConst.AP, "delete from t_arap_upgradeentry where fid = ?", new Object[]{id});
            }
        }
        IUpgradeHandle upgradeService = (IUpgradeHandle) TypesContainer.createInstance(configVO.getPlugin());
        // When only the config is inserted, the head row is written synchronously, so billId is
        // set before the plugin starts in the thread pool, and the caller returns at once.
        // Otherwise the plugin runs inline on this thread.
        if (paramVO.isOnlyInsertConfig()) {
            // 升级任务落库。
            updateUpgradeTask(configVO);
            // 在线程池中异步执行
            ThreadPools.executeOnceIncludeRequestContext("UpgradeConfigHelper.upgrade", () -> {
                logger.info("executeOnceIncludeRequestContext to execute");
                upgradeService.batchExecute(configVO);
            });
        } else {
            upgradeService.batchExecute(configVO);
        }
        // stopDate is set only on the path that skips the only-insert return, so this second
        // background run always follows an inline run. The copy reuses billId and sets first and
        // createUpgradeTask to false, so updateUpgradeTask on it updates the existing head instead
        // of inserting one. tableName and upgradePlugin are not copied.
        if (configVO.getStopDate() != null) {
            // 以截止日期为结束日期，再异步执行一次
            UpgradeConfigVO upgradeConfigVO = new UpgradeConfigVO();
            upgradeConfigVO.setBillId(configVO.getBillId());
            upgradeConfigVO.setDataStartDate(configVO.getDataStartDate());
            upgradeConfigVO.setDataEndTime(configVO.getStopDate());
            upgradeConfigVO.setBizObj(configVO.getBizObj());
            upgradeConfigVO.setIntervalDays(configVO.getIntervalDays());
            upgradeConfigVO.setPlugin(configVO.getPlugin());
            upgradeConfigVO.setFirst(false);
            upgradeConfigVO.setCreateUpgradeTask(false);
            ThreadPools.executeOnceIncludeRequestContext("UpgradeConfigHelper.upgrade", () -> {
                logger.info("executeOnceIncludeRequestContext to execute");
                upgradeService.batchExecute(upgradeConfigVO);
            });
        }
    }

    /**
     * BatchUpdateParam转成UpgradeConfigVO
     */
    public static UpgradeConfigVO batchParamToConfigVO(BatchUpdateParam paramVO) {
        // A null result makes batchExecute throw its parameter error.
        if (ObjectUtils.isEmpty(paramVO)) {
            return null;
        }
        UpgradeConfigVO configVO = new UpgradeConfigVO();
        configVO.setBizObj(paramVO.getBizObj());
        configVO.setPlugin(paramVO.getPlugin());
        configVO.setFirst(true);

        configVO.setDataEndTime(paramVO.getDateEndTime());
        configVO.setUpgradePlugin(paramVO.isUpgradePlugin());
        // The table name is the alias from the entity metadata of bizObj, which the SQL count in
        // getIntervalByDataCount needs.
        String tableName = MetadataServiceHelper.getDataEntityType(configVO.getBizObj()).getAlias();
        configVO.setTableName(tableName);

        // 按数据量确定升级区间
        UpgradeDataIntervalEnum intervalEnum = getIntervalByDataCount(configVO);
        configVO.setIntervalDays(intervalEnum.getInterval());
        // 数据量过多时只插入升级配置
        if (UpgradeDataIntervalEnum.OVERMUCH == intervalEnum) {
            // Writing the flag back to paramVO is how batchExecute learns to run the plugin in the
            // background.
            paramVO.setOnlyInsertConfig(true);
        }

        // 数据量小时，固定处理
        UpgradeDataRangeEnum upgradeDataRange = (UpgradeDataIntervalEnum.LITTLE == intervalEnum) ? UpgradeDataRangeEnum.ALL : paramVO.getUpgradeDataRange();
        // The start date comes from DateUtils.getLastDay over the formatted current date and the
        // range's value, so LITTLE always uses the ALL range whatever the request asked for.
        configVO.setDataStartDate(DateUtils.getLastDay(DateUtils.getDataFormat(new Date(), true), upgradeDataRange.getValue()));

        // Only-insert requests, whether forced by OVERMUCH or set by the caller, return without a
        // stopDate, so batchExecute schedules no second run.
        if (paramVO.isOnlyInsertConfig()) {
            return configVO;
        }

        // 数据量较多时，设置截止日期为30天前
        if (UpgradeDataIntervalEnum.MANY == intervalEnum) {
            // updateUpgradeTask later stores this stopDate instead of dataEndTime as the head's
            // end date.
            configVO.setStopDate(DateUtils.getLastDay(DateUtils.getDataFormat(new Date(), false), 30));
        }
        return configVO;
    }

    /**
     * 获取应收/应付初始化中的最早启用日期。
     */
    @Deprecated
    public static Date getEarlyEnableDate(String entity) {
        if (ObjectUtils.isEmpty(entity)) {
            return null;
        }
        // Any entity name starting with ap reads ap_init, and every other name reads ar_init. The
        // query sorts by startdate ascending and fetches one row, so it returns the earliest date,
        // or null when there are no rows.
        String init = entity.startsWith("ap") ? "ap_init" : "ar_init";
        try (DataSet initDataSet = QueryServiceHelper.queryDataSet("queryealardate", init, "startdate", null, "startdate asc", 1)) {
            if (!initDataSet.hasNext()) {
                return null;
            }
            return initDataSet.next().getDate("startdate");
        }
    }

    /**
     * 往单据头中写入相应记录
     */
    public static void updateUpgradeTask(UpgradeConfigVO configVO) {
        // Creates the head row with status WAIT. billId is set only after the insert succeeds, and
        // because both branches test isCreateUpgradeTask, a call that inserts never also runs the
        // update below.
        if (configVO.isCreateUpgradeTask()) {
            long billId = DB.genLongId("t_arap_upgradeconfig");
            Object[] param = new Object[14];
            param[0] = billId;
            // The bill number is the current time down to milliseconds, padded to four digits by
            // SSSS, e.g. 5 ms becomes 0005.
            param[1] = new SimpleDateFormat("yyyyMMddHHmmssSSSS").format(new Date());
            param[2] = "C";
            param[3] = UpgradeExecuteStatusEnum.WAIT.getValue();
            param[4] = configVO.getPlugin();
            param[5] = configVO.getIntervalDays();
            param[6] = configVO.getBizObj();
            if (configVO.getDataStartDate() != null) {
                param[7] = new java.sql.Date(configVO.getDataStartDate().getTime());
            }
            // stopDate wins over dataEndTime as the stored end date. One of them must be non-null,
            // or getTime throws.
            Date dataEndTime = (configVO.getStopDate() == null) ? configVO.getDataEndTime() : configVO.getStopDate();
            param[8] = new java.sql.Date(dataEndTime.getTime());
            // Trace id and user come from the RequestContext of the calling thread, and the same
            // user fills both executor and creator.
            param[9] = RequestContext.get().getTraceId();
            param[10] = RequestContext.get().getCurrUserId();
            param[11] = RequestContext.get().getCurrUserId();
            param[12] = new java.sql.Date(new Date().getTime());
            param[13] = true;
            // requiresNew commits this insert apart from any surrounding transaction. A failure is
            // logged at info level and rolled back, not thrown.
            try (TXHandle tx = TX.requiresNew("createNewUpgradeTask")) {
                try {
                    String sql = "insert into t_arap_upgradeconfig(fid,fbillno,fbillstatus,fexecutestatus,fplugin,fintervaldays,fbizobj,fdatestarttime,fdateendtime,ftraceid,fexecutorid,fcreatorid,fcreatetime,fisdefault) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
                    DB.execute(DBRouteConst.AP, sql, param);
                    configVO.setBillId(billId);
                } catch (Exception exc) {
                    logger.info("UpgradeConfigHelper : " + exc.getMessage());
                    tx.markRollback();
                }
            }
        }
        // For an existing head this marks it DOING and records the current trace id and executor.
        if (!configVO.isCreateUpgradeTask() && configVO.getBillId() != 0L) {
            try (TXHandle tx = TX.requiresNew("updateUpgradeTask")) {
                try {
                    String sql = "update t_arap_upgradeconfig set fexecutestatus = ?,ftraceid = ?,fexecutorid=? where fid = ?;";
                    DB.execute(DBRouteConst.AP, sql, new Object[]{UpgradeExecuteStatusEnum.DOING.getValue(), RequestContext.get().getTraceId(), RequestContext.get().getCurrUserId(), configVO.getBillId()});
                } catch (Exception exc) {
                    logger.info("UpgradeConfigHelper : " + exc.getMessage());
                    tx.markRollback();
                }
            }
        }
    }

    /**
     * 往分录表中填入相应计划的具体内容
     */
    public static void createUpgradeTaskEntry(List<UpgradeConfigEntryVO> entryVOList) {
        if (ObjectUtils.isEmpty(entryVOList)) {
            return;
        }
        List<Object[]> params = new ArrayList<>(entryVOList.size());
        // Ids are generated for the whole list and matched by index, so entry i gets entryIds[i]
        // even when earlier entries are skipped.
        long[] entryIds = DB.genLongIds("t_arap_upgradeentry", entryVOList.size());
        for (int i = 0; i < entryVOList.size(); ++i) {
            UpgradeConfigEntryVO entryVO = entryVOList.get(i);
            // Entries that already have an id or have no head are skipped, so calling again with
            // the same list does not insert them twice.
            if (entryVO.getEntryId() != 0 || entryVO.getBillId() == 0) {
                continue;
            }
            Object[] param = new Object[7];
            param[0] = entryVO.getBillId();
            param[1] = entryIds[i];
            // The id is stored in the VO so that updateUpgradeTaskEntry and
            // updateUpgradeTaskEntryAfterExecute can find the row by fentryid.
            entryVO.setEntryId(entryIds[i]);
            Date dataStartDate = entryVO.getDataStartDate();
            if (dataStartDate != null) {
                param[2] = new java.sql.Date(dataStartDate.getTime());
            }
            Date dataEndTime = entryVO.getDataEndTime();
            if (dataEndTime != null) {
                param[3] = new java.sql.Date(dataEndTime.getTime());
            }
            param[4] = UpgradeExecuteStatusEnum.WAIT.getValue();
            param[5] = entryVO.getSeq();
            // fisupgradeplugin is true only for the first entry of a run that also creates the
            // task.
            param[6] = entryVO.isFirst() && entryVO.isCreateUpgradeTask();
            params.add(param);
        }
        if (!params.isEmpty()) {
            try (TXHandle tx = TX.requiresNew("createUpgradeTaskEntry")) {
                try {
                    String sql = "insert into t_arap_upgradeentry(fid,fentryid,fdatastartdate,fdataenddate,fexecutestatus,fseq,fisupgradeplugin) values(?,?,?,?,?,?,?);";
                    // All rows go in one batch within a new transaction, so on failure none of
                    // them is kept.
                    DB.executeBatch(DBRouteConst.AP, sql, params);
                } catch (Exception exc) {
                    logger.info("UpgradeConfigHelper : " + exc.getMessage());
                    tx.markRollback();
                }
            }
        }
    }

    /**
     * 执行给某一行插入开始执行日期，执行状态，更新开始执行时间！
     */
    public static void updateUpgradeTaskEntry(UpgradeConfigEntryVO entryVO) {
        // An entry without an id was never inserted, so there is no row to update.
        if (entryVO == null || entryVO.getEntryId() == 0) {
            return;
        }
        List<Object> params = new ArrayList<>(8);
        params.add(new Date());
        params.add(entryVO.getExecuteStatus());
        params.add(RequestContext.get().getTraceId());
        params.add(entryVO.getEntryId());

        try (TXHandle tx = TX.requiresNew("updateUpgradeTaskEntry")) {
            try {
                // Each start adds one to fexecutetimes, clears the end date and resets both
                // exception fields to a single space, so a retry does not show the previous error.
                // The parameter order must match the placeholders: start time, status, trace id,
                // entry id.
                String sql = "update t_arap_upgradeentry set fexecutetimes = fexecutetimes + 1,ftaskstartdate = ?,fexecutestatus = ?,ftraceid=?,ftaskenddate=null,fexceptioninfo=' ',fexceptioninfo_tag = ' ' where fentryid = ?;";
                DB.execute(DBRouteConst.AP, sql, params.toArray(new Object[0]));
            } catch (Exception exc) {
                logger.info("UpgradeConfigHelper : " + exc.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * 执行完之后，再给结束时间和其他信息塞入
     */
    public static void updateUpgradeTaskEntryAfterExecute(UpgradeConfigEntryVO entryVO) {
        if (entryVO == null || entryVO.getEntryId() == 0) {
            return;
        }
        try (TXHandle tx = TX.requiresNew("updateUpgradeTaskEntryAfterExecute")) {
            try {
                String updateEntry = "update t_arap_upgradeentry set ftaskenddate = ? ,fexecutestatus = ?,fexceptioninfo=?,fexceptioninfo_tag = ? where fentryid = ?;";
                // Status and exception text come from the VO, and the end time is the current
                // time.
                DB.execute(DBRouteConst.AP, updateEntry, new Object[]{new Date(), entryVO.getExecuteStatus(), entryVO.getExceptionInfo(), entryVO.getExceptionInfoTag(), entryVO.getEntryId()});
            } catch (Exception exc) {
                logger.info("UpgradeConfigHelper : " + exc.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * 执行完之后，根据分录的状态更新头表的状态。
     */
    public static void updateUpgradeTaskHeadAfterExecute(UpgradeConfigVO configVO) {
        // Skipped while isCreateUpgradeTask is true or there is no head, so only runs against an
        // existing head update its status.
        if (configVO == null || configVO.getBillId() == 0 || configVO.isCreateUpgradeTask()) {
            return;
        }
        try (TXHandle tx = TX.requiresNew("updateUpgradeTaskHeadAfterExecute")) {
            try {
                // 从分录表中看，是否还有未完成的分录。
                String sql = "select fentryid from t_arap_upgradeentry where fid = ? and fexecutestatus <> ?;";
                DataSet dataSet = DB.queryDataSet("queryErrorEntry", DBRouteConst.AP, sql, new Object[]{configVO.getBillId(), UpgradeExecuteStatusEnum.DONE.getValue()});
                String executeStatus = null;
                // Any entry not DONE, including WAIT or DOING ones, makes the head FAILED. For
                // example, two DONE entries and one WAIT give FAILED, and a head with no entries
                // becomes DONE.
                try {
                    if (dataSet.hasNext()) { // 存在未完成的分录
                        executeStatus = UpgradeExecuteStatusEnum.FAILED.getValue();
                    } else { // 全部分录已完成
                        executeStatus = UpgradeExecuteStatusEnum.DONE.getValue();
                    }
                } finally {
                    dataSet.close();
                }
                String updateHead = "update t_arap_upgradeconfig set fexecutestatus = ? where fid = ?;";
                DB.execute(DBRouteConst.AP, updateHead, new Object[]{executeStatus, configVO.getBillId()});
            } catch (Exception exc) {
                logger.info("UpgradeConfigHelper : " + exc.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * 提供一个工具方法。通过key可以获取到相应的匹配配置项。
     *
     * @param key        升级标识
     * @param createtime 单据创建时间
     * @return 是否历史单据{true：历史单据 false：新单据}
     */
    public static boolean isHistoryBill(String key, Date createtime) {
        logger.info("UpgradeConfigHelper.isHistoryBill.key:" + key);
        boolean flag = false;

        // The key names a config entry that holds a time as yyyy-MM-dd HH:mm:ss. A missing, empty
        // or unparsable value yields false.
        String upgradeDateStr = StdConfig.get(key);
        if (EmptyUtils.isEmpty(upgradeDateStr)) {
            return false;
        }
        logger.info("UpgradeConfigHelper.isHistoryBill.upgradeDateStr:" + upgradeDateStr);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date upgradeDate = null;
        try {
            upgradeDate = sdf.parse(upgradeDateStr);
        } catch (ParseException parseException) {
            logger.info("UpgradeConfigHelper.isHistoryBill.context", parseException.getMessage());
        }

        if (upgradeDate == null) {
            return false;
        }
        // before is strict, so a bill created exactly at the configured time counts as new, as
        // does a null createtime. A bill created one second earlier returns true.
        if (createtime != null && upgradeDate != null && createtime.before(upgradeDate)) {
            flag = true;
        }
        return flag;
    }

    public static Date getUpgradeTime(String key) {
        // Returns null when the key has no config value. Otherwise the text is parsed with the
        // same pattern isHistoryBill uses.
        Object upgradedDate = StdConfig.get(key);
        return upgradedDate == null ? null : DateUtils.parseDate(String.valueOf(upgradedDate), "yyyy-MM-dd HH:mm:ss");
    }
}
