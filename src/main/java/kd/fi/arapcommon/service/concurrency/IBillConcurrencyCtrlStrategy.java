/*
 * A concurrency control over bills for one business operation. addCtrl takes the control on the
 * bills its params name, or throws a business error naming the bills already controlled elsewhere;
 * releaseCtrl frees what addCtrl took; getCtrlParams gives the params the control covers.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.List;

public interface IBillConcurrencyCtrlStrategy {

    /**
     * @description 添加控制
     */
    void addCtrl();

    /**
     * @description 释放控制
     */
    void releaseCtrl();

    List<BillConcuControlParam> getCtrlParams();
}
