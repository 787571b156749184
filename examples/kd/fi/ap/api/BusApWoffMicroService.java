/*
 * Example of the payables app's part: the write-off micro service of payable estimated bills (ap_busbill), pushing
 * through the payables app's "busapwoff" push service.
 */
package kd.fi.ap.api;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.api.woff.AbstractBusWoffMicroService;

public class BusApWoffMicroService extends AbstractBusWoffMicroService {
    private static final Log LOG = LogFactory.getLog(BusApWoffMicroService.class);

    @Override
    protected boolean isAr() {
        return false;
    }

    @Override
    protected String getBusEntity() {
        return "ap_busbill";
    }

    @Override
    protected String getEntryEntity() {
        return "entry";
    }

    @Override
    protected String getServiceName() {
        return "busapwoff";
    }

    @Override
    protected Log getLogger() {
        return LOG;
    }
}
