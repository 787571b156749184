/*
 * Runs one asynchronous transaction step. AsyncTxService creates the class named in the step's
 * executeClass through its no-argument constructor and calls execute with the step, whose
 * parameters are in getJsonParam. A thrown exception marks the step failed ("err") and rolls back
 * the executor's writes; a normal return marks it "success".
 */
package kd.fi.arapcommon.tx;

/**
 * 异步任务执行器（消费者接口）
 */
public interface IAsyncExecutor {

    void execute(AsyncTx tx);
}
