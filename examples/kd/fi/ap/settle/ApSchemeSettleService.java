/*
 * Example of the payables app's part: its settlement scheme service (ap_settlescheme). The payables app is not
 * here; this example keeps its logs in ap_settlelog and settles payables against payments with ApPaySettleService.
 */
package kd.fi.ap.settle;

import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.SchemeSettleService;

public class ApSchemeSettleService extends SchemeSettleService {
    @Override
    protected AbstractSettleTemplate getSettleService(String settleRelation) {
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            return new ApPaySettleService();
        }
        throw new KDBizException("no settle service for " + settleRelation);
    }

    @Override
    protected String getSettleLogEntity() {
        return "ap_settlelog";
    }
}
