/*
 * Runs data-check tasks and keeps their results. A task (arap_datachecktask) names an org, the
 * begin and end dates of the checked range and, in its entries, the check items to run: each a
 * check item class and the entity it checks. Every item runs with its own DataCheckTaskParam and
 * has one stored result (arap_datacheckresult, per task and item): its execution status, the
 * number of checked and of abnormal bills, and one entry row per abnormal bill. An item that
 * throws is marked failed with its message, and the next item still runs.
 */
package kd.fi.arapcommon.check.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.check.base.AbnormalBillInfo;
import kd.fi.arapcommon.check.param.DataCheckExecStatusEnum;
import kd.fi.arapcommon.check.param.DataCheckResult;
import kd.fi.arapcommon.check.param.DataCheckTaskParam;
import kd.fi.arapcommon.ct.checkitem.CtDataBaseECCheckItem;

/**
 * 数据检查帮助类
 */
public class DataCheckHelper {

    /**
     * Used only on the failure path of executeTask, which logs the check item's class name
     * together with the exception.
     */
    private static final Log logger = LogFactory.getLog(DataCheckHelper.class);

    /**
     * Entity of the task head, whose entryentity rows name the check items to run.
     */
    public static final String TASK_ENTITY = "arap_datachecktask";
    public static final String RESULT_ENTITY = "arap_datacheckresult";

    /**
     * 执行数据检查任务：逐个执行检查项，结果保存到检查结果
     */
    public static List<DataCheckResult> executeTask(long taskId) {
        // Loading by id returns null for an unknown task, which ends the run with a KDBizException
        // carrying that id before any result is written.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY);
        if (task == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据检查任务（ID：%s）不存在。",
                    "DataCheckHelper_0", "fi-arapcommon"), taskId));
        }
        List<DataCheckResult> results = new ArrayList<>(8);
        // One result is added per entry, in entry order; a task with no entries returns an empty
        // list and saves nothing.
        for (DynamicObject item : task.getDynamicObjectCollection("entryentity")) {
            DataCheckTaskParam param = new DataCheckTaskParam();
            param.setTaskId(taskId);
            param.setCheckItem(item.getString("checkitem"));
            param.setEntity(item.getString("entity"));
            // Org and date range come from the task head on every pass, so all items of a task
            // check the same org and period.
            param.setOrgId(task.getLong("org.id"));
            param.setBeginDate(task.getDate("begindate"));
            param.setEndDate(task.getDate("enddate"));
            try {
                // The entry's text is loaded as a class name and needs a public no-argument
                // constructor and the CtDataBaseECCheckItem type; a missing class, a wrong type or
                // a failing constructor all land in the catch, so that item is recorded as failed
                // and the loop goes on.
                CtDataBaseECCheckItem checkItem = (CtDataBaseECCheckItem) Class.forName(param.getCheckItem()).newInstance();
                // On success executeTask itself writes nothing; only the catch branch below saves
                // a stored row.
                results.add(checkItem.dataCheck(param));
            } catch (Exception e) {
                logger.error("DataCheckHelper.executeTask, check item failed: " + param.getCheckItem(), e);
                // The failure result holds only the task, item, entity and FAIL status, with no
                // counts set.
                DataCheckResult result = genCheckResultByParam(param);
                result.setExecStatus(DataCheckExecStatusEnum.FAIL.getValue());
                DynamicObject stored = getOrNewResult(result.getTaskId(), result.getCheckItem(), result.getEntity());
                stored.set("org", param.getOrgId());
                stored.set("execstatus", result.getExecStatus());
                // String.valueOf stores the text "null" when the exception has no message.
                stored.set("message", String.valueOf(e.getMessage()));
                // The stored billcount, errorcount and abnormal-bill rows are left untouched on
                // failure, so they keep whatever was saved last.
                SaveServiceHelper.save(new DynamicObject[]{stored});
                results.add(result);
            }
        }
        return results;
    }

    /**
     * 检查项开始执行：结果置为执行中，清空上次的异常单据
     */
    public static void updateResultExecuting(DataCheckTaskParam param) {
        // Results are found by the same task, item and entity key as in updateResultEntryExecuted,
        // so repeated runs reuse one stored row.
        DynamicObject stored = getOrNewResult(param.getTaskId(), param.getCheckItem(), param.getEntity());
        stored.set("org", param.getOrgId());
        stored.set("execstatus", DataCheckExecStatusEnum.EXECUTING.getValue());
        // Counts, message and abnormal rows are cleared so that a run in progress does not show
        // the previous run's findings.
        stored.set("billcount", 0);
        stored.set("errorcount", 0);
        stored.set("message", null);
        stored.getDynamicObjectCollection("entryentity").clear();
        SaveServiceHelper.save(new DynamicObject[]{stored});
    }

    /**
     * Copies only the three key fields; status and counts stay unset until the caller fills them.
     */
    public static DataCheckResult genCheckResultByParam(DataCheckTaskParam param) {
        DataCheckResult result = new DataCheckResult();
        result.setTaskId(param.getTaskId());
        result.setCheckItem(param.getCheckItem());
        result.setEntity(param.getEntity());
        return result;
    }

    /**
     * 检查项执行完成：保存执行状态、检查单据数、异常单据数及异常单据
     */
    public static void updateResultEntryExecuted(DataCheckResult result) {
        // Org and message are not written here, so a row created at this point gets no org unless
        // updateResultExecuting ran first.
        DynamicObject stored = getOrNewResult(result.getTaskId(), result.getCheckItem(), result.getEntity());
        stored.set("execstatus", result.getExecStatus());
        stored.set("billcount", result.getBillCount());
        stored.set("errorcount", result.getErrorCount());
        DynamicObjectCollection entries = stored.getDynamicObjectCollection("entryentity");
        // The rows are cleared and rebuilt from result.getEntries(), so the stored rows match the
        // result exactly; an empty list leaves none.
        entries.clear();
        for (AbnormalBillInfo info : result.getEntries()) {
            DynamicObject row = entries.addNew();
            row.set("billid", info.getBillId());
            row.set("billno", info.getBillNo());
            row.set("billentity", info.getEntity());
            row.set("message", info.getMessage());
        }
        SaveServiceHelper.save(new DynamicObject[]{stored});
    }

    /**
     * The lookup key is task, check item and entity; a row that is newly created here is not
     * saved, and each caller saves it after setting its fields.
     */
    private static DynamicObject getOrNewResult(Long taskId, String checkItem, String entity) {
        QFilter filter = new QFilter("task", QCP.equals, taskId)
                .and("checkitem", QCP.equals, checkItem)
                .and("entity", QCP.equals, entity);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(RESULT_ENTITY, new QFilter[]{filter});
        if (stored == null) {
            stored = BusinessDataServiceHelper.newDynamicObject(RESULT_ENTITY);
            stored.set("task", taskId);
            stored.set("checkitem", checkItem);
            stored.set("entity", entity);
        }
        return stored;
    }
}
