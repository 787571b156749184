/*
 * Background job that runs a full settlement for the bills listed on an open settle console page
 * and records a metrics point for it. It leaves the resulting settlement sequences in the
 * console's page cache so that the task click handler can open the matching settle records. The
 * console view is found through the "pageId" parameter, and its mainbill and asstbill entries
 * drive both the settlement and the sequence lookup. Progress is reported at 30 before settling
 * and at 100 at the end, after which the console's changes are pushed to the client.
 */
package kd.fi.arapcommon.task;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.SettleBizMetricsHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 结算定时任务<br>
 */
public class SettleTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(SettleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) {
        // A null parameter map ends the job without reporting any progress.
        if (paramMap == null) {
            return;
        }
        //业务逻辑
        doExecute(paramMap);
    }

    private void doExecute(Map<String, Object> paramMap) {
        long startTime = System.currentTimeMillis();
        Map<String, Object> returnDataMap = new HashMap<>(16);
        returnDataMap.put("success", true);

        // jobId is removed rather than read, so the map handed to executeSettle no longer carries
        // it; it is still used later to check the main view's cache.
        String jobId = (String) paramMap.remove("jobId");
        String pageId = (String) paramMap.get("pageId");
        IFormView settleConsoleView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (settleConsoleView == null) {
            logger.info("full settle task skipped, settle console page not found：{}", pageId);
            returnDataMap.put("success", false);
            feedbackCustomdata(returnDataMap);
            updatePercent(100, null, null);
            return;
        }

        // This moment, one second before settlement starts, is passed with the bill ids to
        // getSettleSeqs.
        Date createTime = new Date(System.currentTimeMillis() - 1000);
        updatePercent(30,
                ResManager.loadKDString("任务执行中，请耐心等待。", "SettleTask_0", "fi-arapcommon", new Object[0])
                , null);
        CommonSettleServiceHelper.executeSettle(paramMap, settleConsoleView.getModel().getEntryEntity("mainbill"), settleConsoleView.getModel().getEntryEntity("asstbill"));

        // 结算量打点
        String settleRelation = (String) paramMap.get("settleRelation");
        String mainEntity = settleConsoleView.getPageCache().get("mainEntity");
        String asstEntity = settleConsoleView.getPageCache().get("asstEntity");
        int mainCount = settleConsoleView.getModel().getEntryEntity("mainbill").size();
        int asstCount = settleConsoleView.getModel().getEntryEntity("asstbill").size();
        // Any entity type name containing "ar" counts as AR, e.g. "ar_settleconsole" gives "ar";
        // every other name reports "ap".
        String app = settleConsoleView.getModel().getDataEntityType().getName().contains("ar") ? "ar" : "ap";
        Map<String, String> extraLabels = new HashMap<>(2);
        Object schemeName = SettleRelationEnum.getNameByValue(settleRelation);
        // The scheme label is added only when the relation value maps to a known name.
        if (schemeName != null) {
            extraLabels.put("schemeName", schemeName.toString());
        }
        // The reported duration runs from the start of doExecute, so it covers the settlement and
        // the metric setup.
        SettleBizMetricsHelper.settleMetrics("fi_arap_full_settle", settleRelation, mainEntity, asstEntity,
                mainCount, asstCount, System.currentTimeMillis() - startTime, app, extraLabels);

        // 获取结算序号
        Set<Long> billIds = new HashSet<>(1000);
        // Main and assistant bill ids are merged into one set, so an id present on both sides is
        // counted once.
        billIds.addAll(CommonSettleServiceHelper.getDynamicObjectIdSet(settleConsoleView.getModel().getEntryEntity("mainbill")));
        billIds.addAll(CommonSettleServiceHelper.getDynamicObjectIdSet(settleConsoleView.getModel().getEntryEntity("asstbill")));
        Set<Long> settleSeqs = CommonSettleServiceHelper.getSettleSeqs(billIds, createTime);
        logger.info("full settle task seq：{}", settleSeqs);
        if (EmptyUtils.isNotEmpty(settleSeqs)) {
            // The sequences are stored under this task's id so the click handler can fetch them.
            // The shared "settleseq" key is also set, but only when the main view has flagged this
            // jobId with "true".
            settleConsoleView.getPageCache().put(this.taskId, SerializationUtils.toJsonString(settleSeqs));
            if ("true".equals(settleConsoleView.getMainView().getPageCache().get(jobId))) {
                settleConsoleView.getPageCache().put("settleseq", SerializationUtils.toJsonString(settleSeqs));
            }
        }

        settleConsoleView.setVisible(Boolean.TRUE, new String[]{"viewcurrent"});

        // 任务执行完成后，使客户端或服务器端存储数据生效
        feedbackCustomdata(returnDataMap);
        // 更新作业执行进度数据
        // 使进度窗口可显示反馈的进度信息，并传送结算信息data
        updatePercent(100, ResManager.loadKDString("执行完成", "SettleTask_2", "fi-arapcommon", new Object[0]), null);
        // 将客户端的改动立即发送到服务器端
        // 与在前台界面上操作模型数据产生数据包的效果一样，使用模型的数据为基础产生数据包。
        settleConsoleView.getMainView().sendFormAction(settleConsoleView);
    }

    /**
     * 更新进度
     *
     * @param process
     * @param message
     * @param customData
     */
    public void updatePercent(int process, String message, Map<String, Object> customData) {
        // With a blank message only the percentage is reported, and customData is dropped.
        if (StringUtils.isNotEmpty(message)) {
            this.feedbackProgress(process, message, customData);
        } else {
            this.feedbackProgress(process);
        }

    }

}
