/*
 * Example of the payables app's part: its settle micro service, which settles payables by bill numbers through the
 * common AbstractSettleMicroService. The payables app is not here; this example names its settle services per settle
 * relation and reads its settle records from ap_settlerecord.
 */
package kd.fi.ap.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.settle.AbstractSettleMicroService;
import kd.fi.arapcommon.enums.SettleRelationEnum;

public class ApSettleMicroService extends AbstractSettleMicroService {
    private static final Log LOG = LogFactory.getLog(ApSettleMicroService.class);

    @Override
    protected Map<String, String> getSettleRelationToServiceNameMap() {
        Map<String, String> map = new HashMap<>(4);
        map.put(SettleRelationEnum.APPAYSETTLE.getValue(), ServiceNameEnum.APPAYSETTLE.getValue());
        map.put(SettleRelationEnum.APSELF.getValue(), ServiceNameEnum.APSELFSETTLE.getValue());
        return map;
    }

    @Override
    protected String getSettleRecordEntity() {
        return "ap_settlerecord";
    }

    @Override
    protected Log getLogger() {
        return LOG;
    }
}
