/*
 * Example of the payables app's part: an execution controller that an arap_execcontrol record names as its plugin and
 * that ExecCtrlServiceFactory creates. The payables app is not here; this example lets every call go on (true).
 */
package kd.fi.ap.excecontrol;

import kd.fi.arapcommon.excecontrol.IExecCtrlService;

public class AllowAllCtrlService implements IExecCtrlService<Boolean> {
    @Override
    public Boolean execute(Object... param) {
        return Boolean.TRUE;
    }
}
