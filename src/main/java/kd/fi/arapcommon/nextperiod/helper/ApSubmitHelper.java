/*
 * Builds the set of property names to load for a financial payable bill. It starts from a fixed
 * list of header, detail-entry, plan-entry, allocation, settlement, contract and invoice fields.
 * It then adds the names contributed by the plan-split dimension mappings, by the plan-split
 * scheme and by FinApBillHandleHelper. Every call builds and returns a new HashSet, so repeated
 * names keep one entry and a caller can change the result without affecting later calls.
 */
package kd.fi.arapcommon.nextperiod.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.plan.split.entity.DimensionMapping;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitMappingServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

public class ApSubmitHelper {

    /**
     * Payable rows name the core bill number "corebillno", with no "e_" prefix, unlike
     * ArSubmitHelper's "e_corebillno"; code that handles both sides must take the constant from
     * the helper that matches the bill.
     */
    public static final String ENTRY_COREBILLNO = "corebillno";

    /**
     * 财务应付单查询字段
     */
    public static Set<String> getFinApBillSelectors() {
        // Capacity 50 is only a sizing hint; the fixed list alone makes over 170 add calls, so the
        // set resizes as it grows.
        Set<String> props = new HashSet<>(50);
        props.add("calorg");
        props.add("e_srcbillentryid");
        props.add("e_srcbillid");
        props.add("billtypeid");
        props.add("sourcebilltype");
        props.add("sourcebillid");
        props.add("pricetaxtotal");
        props.add("isvoucher");
        // Some names are qualified by their entry, as "detailentry.material" or "planentity.seq",
        // and others are bare, as "e_amount". The set stores each exactly as written, so one field
        // given in both forms takes two entries.
        props.add("detailentry.material");
        props.add("detailentry.measureunit");
        props.add("detailentry.expenseitem");
        props.add("detailentry.e_pricetaxtotal");
        props.add("planentity.planduedate");
        props.add("planentity.seq");
        props.add("planentity.planpricetax");
        props.add("bizdate");
        props.add("biztype");
        props.add("isperiod");
        props.add("duedate");
        props.add("imageno");
        props.add("creator");
        props.add("modifier");
        props.add("createtime");
        props.add("modifytime");
        props.add("isexpensealloc");
        props.add("iswholealloc");
        props.add("a_allocationper");
        props.add("a_allocationamt");
        props.add("a_localamt");
        // Besides single fields, the entry names "allocationentry" and "detailentry" themselves
        // are selected.
        props.add("allocationentry");
        props.add("allocatebyper");
        props.add("amount");
        props.add("basecurrency");
        props.add("currency");
        props.add("detailentry");
        props.add("billsrctype");
        props.add("isincludetax");
        props.add("price");
        props.add("actprice");
        props.add("pricetax");
        props.add("quantity");
        props.add("e_tax");
        props.add("e_amount");
        props.add("discountamount");
        props.add("ispresent");
        props.add("relationpay");
        props.add("asstacttype");
        props.add("asstact");
        props.add("amountbase");
        props.add("exratetable");
        props.add("e_costcenter");
        props.add("e_taxdiffamt");
        props.add("e_amountdiffamt");
        props.add("e_pricetaxdiffamt");
        props.add("e_pricetaxbase");
        props.add("e_unverifyamount");
        props.add("e_uninvoicedamt");
        props.add("e_invoicedamt");
        props.add("e_unallocatedamt");
        props.add("unverifyamount");
        props.add("uninvoicedamt");
        props.add("unlockamt");
        props.add("i_tax");
        props.add("i_amount");
        props.add("i_pricetaxtotal");
        props.add("unplanlockamt");
        props.add("e_sourcebillid");
        props.add("settlementtype");
        props.add("planentity.plansettletype");
        props.add("planentity.e_freezestate");
        props.add("preentry.seq");

        props.add("y_billid");
        props.add("y_settleamt");
        props.add("y_billtype");
        props.add("y_amount");
        props.add("y_billno");
        props.add("y_date");
        props.add("y_billentryid");

        props.add("quotation");
        props.add("isadjust");
        props.add("e_unverifybaseqty");
        props.add("payproperty");
        props.add("linetype");
        props.add("bookdate");
        props.add("ispremium");
        props.add("premiumamt");

        props.add("billno");
        props.add("detailentry.seq");
        props.add("adjusttype");

        props.add("configuredcode");
        props.add("tracknumber");

        props.add("corebillno");
        props.add("corebillid");
        props.add("corebillentryseq");
        props.add("corebillentryid");
        props.add("iswrittenoff");

        props.add("e_amountbase");
        // Re-adding a name already present leaves the set unchanged; this holds for basecurrency
        // here and, further down, for quantity, relationpay, unplanlockamt, unplansettleamt,
        // iswrittenoff and isincludetax.
        props.add("basecurrency");
        props.add("istaxdeduction");
        props.add("e_pricetaxtotalbase");
        props.add("taxlocamt");
        props.add("tax");
        props.add("pricetaxtotalbase");
        props.add("unsettleamountbase");
        props.add("unsettleamount");
        props.add("adjustlocalamt");
        props.add("adjustamount");
        props.add("e_taxlocalamt");
        props.add("discountlocalamt");
        props.add("unsettleamtbase");
        props.add("unsettleamt");
        props.add("e_adjustlocalamt");
        props.add("e_adjustamount");
        props.add("planpricetaxloc");
        props.add("unplansettlelocamt");
        props.add("unplansettleamt");

        props.add("e_unitconvertrate"); //换算率
        props.add("e_baseunitqty"); //基本数量
        props.add("e_baseunit");// 基本单位
        props.add("quantity");
        props.add("e_measureunit");// 单位

        props.add("curdeductibleamt"); //可抵扣暂估金额
        props.add("intercostamt"); // 跨期费用折旧金额
        props.add("deductiblerate"); // 可抵扣率

        // 是否代垫、农产品、付款条件
        props.add("istanspay");
        props.add("e_farmproducts");
        props.add("paycond");

        // 项目、合同
        props.add("project");
        props.add("e_contract");

        // 计划分摊相关
        props.add("splitscheme");
        props.add("planmaterial");
        props.add("planexpenseitem");
        props.add("plancorebillno");
        props.add("plancorebilltype");
        props.add("planproject");
        props.add("plancontract");
        props.add("plancostcenter");

        props.add("receivingsupplierid"); //收款供应商
        props.add("exchangerate"); //汇率
        props.add("taxrate"); //税率
        props.add("invoicebiztype"); //发票业务类型
        props.add("relationpay"); //关联付款
        props.add("e_sourcebillentryid"); //源单分录Id

        props.add("e_splitdimensionid");
        props.add("p_payrate");
        props.add("p_splitdimensionid");

        // Locked, settled and verified amounts and quantities are bare names here, whereas
        // ArSubmitHelper qualifies its counterparts with "entry." or "planentity.".
        props.add("lockedamt");
        props.add("settledamt");
        props.add("settleamount");
        props.add("verifyquantity");
        props.add("e_verifybaseqty");
        props.add("verifyamount");

        props.add("unverifyquantity");

        props.add("planlockedamt");
        props.add("unplanlockamt");
        props.add("plansettledamt");
        props.add("unplansettleamt");
        props.add("org");
        props.add("iswrittenoff");

        props.add("e_expensebillids");
        props.add("e_expensebillids_tag");

        props.add("inventry.invid");
        props.add("corebilltype");
        props.add("isincludetax");
        props.add("discountmode");
        props.add("discountrate");
        props.add("e_conbillid");
        props.add("e_conbillentryid");
        props.add("e_conbillnumber");
        props.add("e_conbillrownum");
        props.add("e_conbillentity");
        props.add("settlestatus");
        props.add("freezestate");
        props.add("isintax");


        props.add("paydimension");
        // 计划分摊维度映射字段
        List<DimensionMapping> dimensionMappings = PlanSplitMappingServiceHelper.getDimensionMappings(false);
        for (DimensionMapping dimensionMapping : dimensionMappings) {
            props.add(dimensionMapping.getDetailEntryKey());
            props.add(dimensionMapping.getPlanEntryKey());
        }

        // The scheme's required properties are added even when the fixed list above does not name
        // them.
        props.addAll(PlanSplitSchemeServiceHelper.getNeedProperties(false));

        // The FinApBillHandleHelper names and the two profit-center fields join the same set, so
        // the order of these last additions does not change the result.
        props.addAll(FinApBillHandleHelper.getSelector());
        props.add("detailentry.profitcenter");
        props.add("detailentry.cprofitcenter");
        return props;
    }
}
