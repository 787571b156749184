/*
 * The match service of the cross-tenant settle-record sync (CtSettleSyncApiController): the synced
 * main and assisting details of one source settle record carry its id as the match field value
 * srcSettleRecordId, which the settle service puts into the rows' extension fields. Rows pair only
 * when they carry the same source settle record id, and then when their currencies agree (or the
 * sync settles across currencies).
 */
package kd.fi.arapcommon.ct.service;

import kd.fi.arapcommon.service.match.AbstractMatchService;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class CtSettleSyncMatchService extends AbstractMatchService {

    @Override
    protected boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
        Object mainSrcId = main.getExtFields().get("srcSettleRecordId");
        return mainSrcId != null && String.valueOf(mainSrcId).equals(String.valueOf(asst.getExtFields().get("srcSettleRecordId")));
    }

    @Override
    protected boolean otherMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
        return currencyMatch(main, asst, scheme);
    }
}
