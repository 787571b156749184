/*
 * One call to the invoice cloud: execute sends the request and returns the reply as JSON text,
 * desc names the action for messages such as "%s：执行失败".
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

public interface IAction {

    String execute();

    String desc();
}
