/*
 * Collects asynchronous tasks for one entity and action, saves them as rows in a single batch on
 * commit, and then publishes one message per task. Each addTask call builds an AsyncTx. It takes
 * group and action from the constructor, uses the bill id as xid, and queues the task in memory. A
 * configuration switch chooses what is published: either only the row key, sent to a queue chosen
 * by group prefix, or the whole task object, sent to the AP queue.
 */
package kd.fi.arapcommon.tx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.fi.arapcommon.util.StdConfig;

public class AsyncOperationService {

    private static final String AP_QUEUE = "fi.ap.autopush";
    private static final String AR_QUEUE = "fi.ar.autopush";
    static final String CONFIG_MQ_LIGHTWEIGHT = "arap_mq_lightweight";  // 轻量队列灰度开关
    /**
     * 待提交的异步任务
     */
    private List<AsyncTx> txQueue = new ArrayList<>();

    /**
     * Becomes the group of every queued task, and under the lightweight switch its prefix picks
     * the target queue.
     */
    private String entityKey;

    private String action;

    public AsyncOperationService(String entityKey,
                                 String action) {
        this.entityKey = entityKey;
        this.action = action;
    }

    /**
     *
     * @param mainBillId
     * @param param --任务序列化执行参数
     * @param executorClass -- 任务执行类，需要实现消费者接口
     * @param <T>
     */
    public <T extends Serializable> void addTask(Long mainBillId,
                                                 T param,
                                                 Class<? extends IAsyncExecutor> executorClass) {

        // Uses the fixed task name DefaultUnionTask.
        this.addTask("DefaultUnionTask", mainBillId, param, executorClass);
    }

    /**
     *
     * @param task
     * @param mainBillId
     * @param param
     * @param executorClass -- 任务执行类，需要实现消费者接口
     * @param <T>
     */
    public <T extends Serializable> void addTask(String task,
                                                 Long mainBillId,
                                                 T param,
                                                 Class<? extends IAsyncExecutor> executorClass) {

        AsyncTx asyncTx = new AsyncTx();
        asyncTx.setGroup(this.entityKey);

        asyncTx.setAction(this.action);

        asyncTx.setTask(task);
        asyncTx.setParam(param);

        // A null mainBillId fails here with NullPointerException before anything is queued.
        asyncTx.setXid(mainBillId.toString());

        asyncTx.setExecuteClass(executorClass.getName());

        this.txQueue.add(asyncTx);
    }

    public void commit() {

        AsyncTxService asyncTxService = new AsyncTxService();
        // Every row is saved before any message goes out, so each published key already refers to
        // a stored row.
        asyncTxService.save(this.txQueue.toArray(new AsyncTx[0]));

        for (AsyncTx asyncTx : this.txQueue) {
            pushMq(asyncTx);
        }
        // Clearing runs only after every publish returns, so an exception from save or publishing
        // leaves the tasks queued.
        this.txQueue.clear();
    }

    private void pushMq(AsyncTx asyncTx) {
        // 灰度开关开启时走新轻量路径，关闭时完全走旧路径
        boolean lightweight = isLightweightMqEnabled();
        // With the switch off, every task goes to the AP queue whatever its group.
        String queueName = lightweight ? resolveQueueName(asyncTx.getGroup()) : AP_QUEUE;
        MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", queueName);
        try {
            if (lightweight) {
                pub.publishInDbTranscation("fi", Long.valueOf(asyncTx.getPk()));   // 轻量：只发ID
            } else {
                pub.publishInDbTranscation("fi", asyncTx);                         // 旧路径：发完整序列化对象
            }
        } finally {
            pub.close();
        }
    }

    /** 轻量队列灰度开关是否开启（读配置项 arap_mq_lightweight == "true"） */
    static boolean isLightweightMqEnabled() {
        // The comparison is exact and case-sensitive: a missing value or "TRUE" leaves the switch
        // off.
        return "true".equals(StdConfig.get(CONFIG_MQ_LIGHTWEIGHT));
    }

    /** 按 group 前缀决定目标队列：ar_* → AR队列，其余（ap_* / 其他）→ AP队列 */
    private String resolveQueueName(String group) {
        // For example, group "ar_x" maps to the AR queue, while "AR_x" and a null group both map
        // to the AP queue.
        if (group != null && group.startsWith("ar_")) {
            return AR_QUEUE;
        }
        return AP_QUEUE;
    }

}
