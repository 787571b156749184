/*
 * Stores asynchronous tasks as arap_asynctx rows and runs them. save maps each AsyncTx onto a new
 * row, and query and loadByPk read rows back through parseAsyncTx. execute creates the task's
 * executor class by name and passes the task to it. executeWithTx runs a task in a joined
 * transaction. On success handleSuccess marks the row success; on failure the outer transaction is
 * marked for rollback, and handleException records the error and sends an alarm in a separate new
 * transaction. Both outcome handlers store an execution count one higher than the count held in
 * the task object.
 */
package kd.fi.arapcommon.tx;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *
 * 单据事务操作服务
 *
 */
public class AsyncTxService {

    /**
     * The executor class needs an accessible no-argument constructor. Reflection failures are
     * wrapped in RuntimeException, while exceptions thrown by the executor itself pass through
     * unchanged.
     */
    public void execute(AsyncTx tx) {

        String executeClass = tx.getExecuteClass();
        try {
            IAsyncExecutor consumer = (IAsyncExecutor) Class.forName(executeClass).newInstance();
            consumer.execute(tx);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public void executeWithTx(AsyncTx tx) {

        // handleSuccess runs under the same handle as the task, so the success mark shares the
        // outcome of the task's own writes.
        try (TXHandle txHandle = TXMocker.required()) {
            try {
                this.execute(tx);
                // If handleSuccess itself throws, the catch below handles it exactly like a task
                // failure.
                this.handleSuccess(tx);
            } catch (Exception ex) {
                // The failure is marked for rollback and not rethrown, so the caller sees a normal
                // return after a failed task.
                txHandle.markRollback();
                // 在新事务中记录异常，避免随外层事务一起回滚
                try (TXHandle requiresNewHandle = TXMocker.requiresNew()) {
                    this.handleException(tx, ex);
                }
            }
        }
    }

    public void save(AsyncTx[] txs) {

        TextProp paramProp =
                (TextProp) MetadataServiceHelper.getDataEntityType("arap_asynctx").getProperty("params");
        // The maximum length of the params column, read from the arap_asynctx metadata.
        int maxLenth = paramProp.getMaxLenth();

        DynamicObject[] txObjs = new DynamicObject[txs.length];
        for (int i = 0; i < txs.length; i++) {
            AsyncTx tx = txs[i];

            DynamicObject txObj = BusinessDataServiceHelper.newDynamicObject("arap_asynctx");
            // The row keeps the task's pk as its id, which is the value pushMq publishes and
            // loadByPk reads.
            txObj.set("id", tx.getPk());
            txObj.set("group", tx.getGroup());
            txObj.set("action", tx.getAction());
            txObj.set("task", tx.getTask());
            txObj.set("xid", tx.getXid());
            txObj.set("executeclass", tx.getExecuteClass());
            String jsonParam = tx.getJsonParam();
            // params keeps at most maxLenth characters. For example, a 5000-character JSON with a
            // limit of 2000 stores only its first 2000 characters, while params_tag below always
            // gets the full text.
            if (jsonParam != null && jsonParam.length() > maxLenth) {
                txObj.set("params", jsonParam.substring(0, maxLenth));
            } else {
                txObj.set("params", jsonParam);
            }

            txObj.set("params_tag", jsonParam);
            txObj.set("executetimes", tx.getExecuteTimes());
            txObj.set("errormessage", tx.getErrorMessage());
            txObj.set("createtime", tx.getCreateTime());
            txObj.set("state", tx.getState());

            txObjs[i] = txObj;
        }

        SaveServiceHelper.save(txObjs);
    }

    public void delete(AsyncTx tx) {

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("arap_asynctx");
        DeleteServiceHelper.delete(dataEntityType, new Long[]{tx.getPk()});
    }

    public AsyncTx[] query(String group, String[] xids) {

        // Returns the tasks of one group whose xid is among xids; when no row matches, the result
        // is an empty array.
        QFilter qFilterGroup = new QFilter("group", "=", group);
        QFilter qFilterXid = new QFilter("xid", "in", xids);
        QFilter[] filters = {qFilterGroup, qFilterXid};
        // errormessage is not selected, and parseAsyncTx never sets it, so parsed tasks carry no
        // error message.
        String selectors = "id,group,action,task,xid,executeclass,params,params_tag,createtime,executetimes,state";

        DynamicObjectCollection txObjs =
                QueryServiceHelper.query("arap_asynctx", selectors, filters);

        AsyncTx[] txs = new AsyncTx[txObjs.size()];
        for (int i = 0; i < txObjs.size(); i++) {
            DynamicObject txObj = txObjs.get(i);
            AsyncTx asyncTx = this.parseAsyncTx(txObj);
            txs[i] = asyncTx;
        }

        return txs;
    }

    /**
     * 根据ID加载tx
     * @param pk
     * @return
     */
    public AsyncTx loadByPk(long pk) {
        String selectors = "id,group,action,task,xid,executeclass,params,params_tag,createtime,executetimes,state";
        DynamicObject txObj =
                BusinessDataServiceHelper.loadSingle(pk, "arap_asynctx", selectors);

        // A missing row gives null rather than an exception.
        if (txObj == null) {
            return null;
        }

        return this.parseAsyncTx(txObj);
    }

    public AsyncTx parseAsyncTx(DynamicObject txObj) {

        AsyncTx asyncTx = new AsyncTx();
        asyncTx.setPk(txObj.getLong("id"));
        asyncTx.setGroup(txObj.getString("group"));
        asyncTx.setAction(txObj.getString("action"));
        asyncTx.setTask(txObj.getString("task"));
        asyncTx.setXid(txObj.getString("xid"));
        asyncTx.setExecuteClass(txObj.getString("executeclass"));
        asyncTx.setCreateTime(txObj.getDate("createtime"));
        asyncTx.setExecuteTimes(txObj.getInt("executetimes"));
        asyncTx.setState(txObj.getString("state"));
        // The parameter JSON is restored from params_tag, which holds the full text, and not from
        // the possibly shortened params.
        asyncTx.setJsonParam(txObj.getString("params_tag"));
        return asyncTx;
    }

    public void handleSuccess(AsyncTx tx) {

        DynamicObject txObj =
                BusinessDataServiceHelper.loadSingle(tx.getPk(), "arap_asynctx", "executetimes,state");
        // A row that no longer exists is skipped without error.
        if (txObj != null) {
            txObj.set("state", "success");
            // The count comes from the in-memory task, not from the loaded row; a task read with
            // executetimes 2 is stored as 3.
            txObj.set("executetimes", tx.getExecuteTimes() + 1);

            SaveServiceHelper.save(new DynamicObject[]{txObj});
        }
    }

    public void handleException(AsyncTx tx, Exception e) {
        String message = e.getMessage();

        DynamicObject txObj =
                BusinessDataServiceHelper.loadSingle(tx.getPk(), "arap_asynctx", "executetimes,state,errormessage,errormessage_tag");

        if (txObj != null) {
            // The length limit comes from the loaded object's own metadata. A null message becomes
            // a fixed text and a longer one is cut to the limit, while errormessage_tag keeps the
            // whole stack trace.
            TextProp errMessageProp = (TextProp) txObj.getDataEntityType().getProperties().get("errormessage");
            int maxLenth = errMessageProp.getMaxLenth();

            if (message == null) {
                message = "Click to show detail!";
            } else if(message.length() > maxLenth) {
                message = message.substring(0, maxLenth);
            }

            txObj.set("state", "err");
            txObj.set("executetimes", tx.getExecuteTimes() + 1);
            txObj.set("errormessage", message);
            txObj.set("errormessage_tag", this.getStackTraceMessage(e));
            SaveServiceHelper.save(new DynamicObject[]{txObj});
        }

        // This runs even when the row is missing, so the alarm carries the shortened or fixed
        // message if the row exists, and otherwise the raw exception message, which may be null.
        tx.setErrorMessage(message);
        AsyncTxAlarmer.sendMessage(tx);
    }


    /**
     * Unlike the other overload, this opens its own new transaction, stores the fixed text "error"
     * in errormessage and the given text in errormessage_tag, and sends no alarm.
     */
    public void handleException(AsyncTx tx, String errorMessgae) {
        try (TXHandle txHandle = TXMocker.requiresNew()) {
            DynamicObject txObj =
                    BusinessDataServiceHelper.loadSingle(tx.getPk(), "arap_asynctx", "executetimes,state,errormessage,errormessage_tag");
            if (txObj != null) {
                txObj.set("state", "err");
                txObj.set("executetimes", tx.getExecuteTimes() + 1);
                txObj.set("errormessage", "error");
                txObj.set("errormessage_tag", errorMessgae);
                SaveServiceHelper.save(new DynamicObject[]{txObj});
            }
        }
    }

    private String getStackTraceMessage(Exception e) {

        // Captures the full printed stack trace as text for errormessage_tag.
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        e.printStackTrace(writer);
        writer.flush();

        return sw.toString();
    }
}
