/*
 * Settlement write-back for receipt bills (cas_recbill) and received bills (ar_receivedbill); see
 * AbstractBillEntrySettleWBService.
 */
package kd.fi.arapcommon.writeback.settle;

import java.util.Arrays;
import java.util.List;

public class RecBillSettleWBService extends AbstractBillEntrySettleWBService {

    private static final List<String> BILL_ENTITIES = Arrays.asList("cas_recbill", "ar_receivedbill");

    @Override
    protected List<String> getBillEntities() {
        return BILL_ENTITIES;
    }
}
