/*
 * Example of the payables app's part: its RPA scheme settle service. The payables app is not here; this example keeps
 * its logs in ap_rpasettlelog and its records in ap_settlerecord, and settles payables against payments with
 * ApPaySettleService.
 */
package kd.fi.ap.settle;

import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.rpascheme.RPASchemeSettleService;

public class ApRPASchemeSettleService extends RPASchemeSettleService {
    @Override
    protected String settleLogEntity() {
        return "ap_rpasettlelog";
    }

    @Override
    protected String settleRecordEntity() {
        return "ap_settlerecord";
    }

    @Override
    protected AbstractSettleTemplate getSettleService(String settleRelation) {
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            return new ApPaySettleService();
        }
        throw new KDBizException("no settle service for " + settleRelation);
    }
}
