/*
 * The detail entry fields that a repayment plan row can be split by, each paired with the plan
 * entry field that carries the same value: material, expense item, project, the core bill's type,
 * number and id, and the contract number. Field names come from the bill model of the financial
 * receivable (isAr) or payable bill; a new list is built on every call.
 */
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.ArrayList;
import java.util.List;

import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.plan.split.entity.DimensionMapping;

public class PlanSplitMappingServiceHelper {

    public static List<DimensionMapping> getDimensionMappings(boolean isAr) {
        BillModel billModel = BillModelFactory.getModel(isAr ? "ar_finarbill" : "ap_finapbill");
        List<DimensionMapping> mappings = new ArrayList<>(8);
        mappings.add(new DimensionMapping(billModel.E_MATERIAL, "planmaterial"));
        mappings.add(new DimensionMapping(billModel.E_EXPENSEITEM, "planexpenseitem"));
        mappings.add(new DimensionMapping("project", "planproject"));
        mappings.add(new DimensionMapping(billModel.E_COREBILLTYPE, "plancorebilltype"));
        mappings.add(new DimensionMapping(billModel.E_COREBILLNO, "plancorebillno"));
        mappings.add(new DimensionMapping(billModel.E_COREBILLID, "plancorebillid"));
        mappings.add(new DimensionMapping(billModel.E_CONBILLNUMBER, "plancontract"));
        return mappings;
    }
}
