/*
 * Settlement write-back for receivable finance bills (ar_finarbill): detail rows in entry with
 * e_settledamt / e_unsettleamt; see AbstractFinBillSettleWBService. Callers use the shared
 * INSTANCE.
 */
package kd.fi.arapcommon.writeback.settle;

public class FinArSettleWBService extends AbstractFinBillSettleWBService {

    public static final FinArSettleWBService INSTANCE = new FinArSettleWBService();

    private static final String[] DETAIL_FIELDS = {"entry", "e_settledamt", "e_unsettleamt"};

    @Override
    protected String getEntity() {
        return "ar_finarbill";
    }

    @Override
    protected String[] getDetailFields() {
        return DETAIL_FIELDS;
    }
}
