/* Stand-in for the ERP platform: the finance thread pools a task can be submitted to. */
package kd.bos.ext.fi.thread;

public enum TaskType {
    FI_AR_NEXT_PERIOD_POOL_TASK,
    FI_AP_NEXT_PERIOD_POOL_TASK
}
