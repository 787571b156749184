/*
 * Settlement write-back for payable finance bills (ap_finapbill): detail rows in detailentry with
 * settledamt / unsettleamt; see AbstractFinBillSettleWBService.
 */
package kd.fi.arapcommon.writeback.settle;

public class FinApSettleWBService extends AbstractFinBillSettleWBService {

    private static final String[] DETAIL_FIELDS = {"detailentry", "settledamt", "unsettleamt"};

    @Override
    protected String getEntity() {
        return "ap_finapbill";
    }

    @Override
    protected String[] getDetailFields() {
        return DETAIL_FIELDS;
    }
}
