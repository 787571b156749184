/*
 * Settlement write-back for payment bills (cas_paybill) and paid bills (ap_paidbill); see
 * AbstractBillEntrySettleWBService.
 */
package kd.fi.arapcommon.writeback.settle;

import java.util.Arrays;
import java.util.List;

public class PayBillSettleWBService extends AbstractBillEntrySettleWBService {

    private static final List<String> BILL_ENTITIES = Arrays.asList("cas_paybill", "ap_paidbill");

    @Override
    protected List<String> getBillEntities() {
        return BILL_ENTITIES;
    }
}
