/*
 * RPA bill data loader of the settle bill types. Every type is filtered on its org field; the
 * entry settled is the detail entry (entry of receivables and receipts, detailentry of payables)
 * or, when the settle model is not 1 (settling by plan), the plan entry of a finance bill.
 */
package kd.fi.arapcommon.service.rpascheme.dataloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.fi.arapcommon.service.rpascheme.entity.RPABillDataParam;

public class SettleBillDataLoader extends AbstractRPABillDataLoader {

    public SettleBillDataLoader(RPABillDataParam param) {
        super(param);
    }

    @Override
    protected String orgEntityName() {
        return "org";
    }

    @Override
    protected String entityEntryName() {
        boolean finBill = "ar_finarbill".equals(entityName) || "ap_finapbill".equals(entityName);
        if (finBill && settleModel != 1) {
            return "planentity";
        }
        return "ap_finapbill".equals(entityName) ? "detailentry" : "entry";
    }

    @Override
    protected List<String> billSelector() {
        String entry = entityEntryName();
        return new ArrayList<>(Arrays.asList("id", "billno", "org", "currency", "bizdate", "billstatus", entry + ".id", entry + ".seq"));
    }
}
