/*
 * Builds the set of property names to load for a financial receivable bill. It starts from a fixed
 * list of header, entry, plan-entry, settlement, invoicing, confirmation and contract fields. It
 * then adds names from the plan-split dimension mappings, from the plan-split scheme and from
 * FinArBillHandleHelper. A new HashSet is built on every call, so repeated names keep one entry
 * and callers may change the result freely.
 */
package kd.fi.arapcommon.nextperiod.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.plan.split.entity.DimensionMapping;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitMappingServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

public class ArSubmitHelper {

    /**
     * Receivable rows hold the core bill number in "e_corebillno", which is also selected below;
     * ApSubmitHelper's constant for the same purpose is "corebillno".
     */
    public static final String ENTRY_COREBILLNO = "e_corebillno";

    /**
     * 财务应收单查询字段
     */
    public static Set<String> getFinArBillSelectors() {
        // Capacity 100 is only a sizing hint; the method makes nearly 150 add calls, so the set
        // resizes as it grows.
        Set<String> props = new HashSet<>(100);
        props.add("settlestatus");
        props.add("billtype");
        props.add("org");
        props.add("asstacttype");
        props.add("billstatus");
        props.add("asstact");
        props.add("bizdate");
        props.add("billno");
        props.add("currency");
        props.add("basecurrency");
        props.add("quotation");
        props.add("exchangerate");
        props.add("exratetable");
        props.add("recamount");
        props.add("e_srcid");
        props.add("e_srcentryid");
        props.add("unsettleamount");
        props.add("unsettlelocalamt");
        props.add("isbaddebt");
        props.add("baddebtamt");
        props.add("baddebtcause");

        props.add("planentity.seq");
        props.add("planentity.planduedate");
        props.add("planentity.planpricetax");

        // Material, unit and expense item are qualified with "entry.", while other entry fields
        // such as e_amount stay bare. The set keeps each form exactly as written, so one field
        // given in both forms would take two entries.
        props.add("entry.e_material");
        props.add("entry.e_measureunit");
        props.add("entry.e_expenseitem");
        props.add("sourcebilltype");
        props.add("sourcebillid");
        props.add("isperiod");
        props.add("e_recamount");
        props.add("e_invoicedamt");
        props.add("e_uninvoicedamt");
        props.add("uninvoicedamt");
        props.add("invoicedamt");
        props.add("duedate");
        props.add("acctagecalcdate");
        props.add("imageno");
        props.add("creator");
        props.add("modifier");
        props.add("createtime");
        props.add("modifytime");
        props.add("relationpay");
        props.add("e_taxunitprice");
        props.add("e_unitprice");
        props.add("e_ispresent");
        props.add("billsrctype");
        props.add("isincludetax");
        props.add("e_quantity");
        props.add("e_tax");
        props.add("e_amount");
        props.add("e_discountamount");
        props.add("payproperty");
        props.add("linetype");
        props.add("bookdate");
        props.add("entry.e_invoicedqty");
        props.add("entry.e_uninvoicedqty");
        props.add("entry.seq");

        props.add("configuredcode");
        props.add("tracknumber");
        props.add("e_confirmedqty");
        props.add("e_unconfirmqty");
        props.add("e_confirmedamt");
        props.add("e_unconfirmamt");

        props.add("e_corebillno");
        props.add("e_corebillentryseq");
        props.add("adjusttype");
        props.add("e_corebilltype");
        props.add("corebillid");
        props.add("corebillentryid");

        props.add("y_billid");
        props.add("y_settleamt");
        props.add("y_billtype");
        props.add("y_amount");
        props.add("y_billno");
        props.add("y_date");
        props.add("y_billentryid");

        props.add("preentry.seq");

        props.add("localamt");
        props.add("amount");
        props.add("taxlocamt");
        props.add("tax");
        props.add("reclocalamt");
        props.add("adjustlocalamt");
        props.add("adjustamount");
        props.add("uninvoicedlocalamt");
        props.add("e_taxlocalamt");
        props.add("e_discountlocalamt");
        props.add("e_localamt");
        props.add("e_reclocalamt");
        props.add("e_unsettlelocalamt");
        props.add("e_unsettleamt");
        props.add("e_uninvoicedlocalamt");
        props.add("e_adjustlocalamt");
        props.add("e_adjustamount");

        props.add("planpricetaxloc");
        props.add("unplansettlelocamt");
        props.add("unplansettleamt");
        props.add("e_unitcoefficient");
        props.add("e_baseunitqty");
        props.add("e_baseunit");
        // e_quantity repeats an earlier entry, and quotation is repeated further down; re-adding a
        // name leaves the set unchanged.
        props.add("e_quantity");
        // 项目、合同
        props.add("project");
        props.add("e_contract");
        // 付款条件
        props.add("paycond");

        // 计划分摊相关
        props.add("splitscheme");
        props.add("planmaterial");
        props.add("planexpenseitem");
        props.add("plancorebillno");
        props.add("planproject");
        props.add("plancontract");

        props.add("paymentcustomerid");//付款客户
        props.add("quotation");//汇率类型
        props.add("istransfer");//首付结转
        props.add("settlementtype");//结算方式

        props.add("settleamount");
        props.add("settlelocalamt");
        props.add("unverifyamount");


        // Locked, settled and verified amounts here are qualified with "entry." or "planentity.",
        // whereas ApSubmitHelper lists its counterparts as bare names.
        props.add("entry.e_lockedamt");
        props.add("entry.e_settledamt");
        props.add("entry.e_settledlocalamt");
        props.add("entry.e_verifiedqty");
        props.add("entry.e_verifybaseqty");
        props.add("entry.e_verifiedamt");

        props.add("entry.e_unlockamt");
        props.add("entry.e_unverifyqty");
        props.add("entry.e_unverifybaseqty");
        props.add("entry.e_unverifyamt");

        props.add("entry.e_confirmedbaseqty");
        props.add("entry.e_unconfirmbaseqty");
        props.add("entry.e_splitdimensionid");

        props.add("planentity.planlockedamt");
        props.add("planentity.plansettledamt");
        props.add("planentity.plansettledlocamt");
        props.add("planentity.unplanlockamt");
        props.add("planentity.p_splitdimensionid");
        props.add("planentity.p_recrate");

        props.add("ispremium");
        props.add("premiumamt");
        props.add("iswrittenoff");
        props.add("recdimension");

        props.add("e_conbillid");
        props.add("e_conbillentryid");
        props.add("e_conbillentity");
        props.add("e_conbillnumber");
        props.add("e_conbillrownum");

        // 计划分摊维度映射字段
        List<DimensionMapping> dimensionMappings = PlanSplitMappingServiceHelper.getDimensionMappings(true);
        for (DimensionMapping dimensionMapping : dimensionMappings) {
            props.add(dimensionMapping.getDetailEntryKey());
            props.add(dimensionMapping.getPlanEntryKey());
        }
        props.addAll(PlanSplitSchemeServiceHelper.getNeedProperties(true));

        // The FinArBillHandleHelper names and the two profit-center fields join the same set, so
        // where they are added does not change the result.
        props.addAll(FinArBillHandleHelper.getSelector());
        props.add("entry.profitcenter");
        props.add("entry.cprofitcenter");
        return props;
    }
}
