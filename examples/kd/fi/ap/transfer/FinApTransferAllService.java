/*
 * Example of the payables app's part: whole-bill transfer of payable finance bills. The payables app is not here; this
 * example pushes the bills through the rule that the transfer record names (its ruleid), gives each new bill the
 * tag's counterparty with the tag's share of the amounts (split over the detail rows by their unlocked amounts), and
 * marks the source bills as transferred. transfer(info) runs one transfer record as the app's transfer page does.
 */
package kd.fi.ap.transfer;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.fin.TransferAllService;

public class FinApTransferAllService extends TransferAllService {
    public FinApTransferAllService(DynamicObject transferInfo) {
        super(transferInfo);
    }

    public static void transfer(DynamicObject transferInfo) {
        new FinApTransferAllService(transferInfo).init().transfer();
    }

    @Override
    protected void initParams() {
        finBillKey = "ap_finapbill";
        finDetailEntryKey = "detailentry";
        finPlanEntryKey = "planentity";
        finDetailEntryUnLockKey = "unlockamt";
        ruleId = transferInfo.getString("ruleid");
    }

    @Override
    protected void fillHead(DynamicObject transferBill, DynamicObject transferTagInfo, BigDecimal transferBillPriceTaxTotal, BigDecimal transferBillAmount) {
        transferBill.set("asstact", transferTagInfo.getDynamicObject("asstact"));
        transferBill.set("pricetaxtotal", transferBillPriceTaxTotal);
        transferBill.set("amount", transferBillAmount);
    }

    @Override
    protected void fillDetailEntry(DynamicObject detailEntry, BigDecimal detailEntryPriceTaxTotal, BigDecimal detailEntryAmount) {
        detailEntry.set("e_pricetaxtotal", detailEntryPriceTaxTotal);
        detailEntry.set("e_amount", detailEntryAmount);
        detailEntry.set("unlockamt", detailEntryPriceTaxTotal);
    }

    @Override
    protected void fillPlanEntry(DynamicObject transferBill, DynamicObject plan, BigDecimal amt, BigDecimal localAmt, Date calculateDueDate) {
        plan.set("planpricetax", amt);
        plan.set("planpricetaxloc", localAmt);
        plan.set("planduedate", calculateDueDate);
    }

    @Override
    protected void postProcessTransferBill(List<Long> transferFromIds, List<DynamicObject> transferBills) {
    }

    @Override
    protected void disposeSrcBills(List<Long> transferFromIds, List<DynamicObject> transferBills) {
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(finBillKey, "istransferred", new QFilter[] {new QFilter("id", "in", transferFromIds)});
        for (DynamicObject srcBill : srcBills) {
            srcBill.set("istransferred", true);
        }
        SaveServiceHelper.save(srcBills);
    }
}
