/*
 * Prepares payable bills that arrive through collaboration before they are saved. A first pass
 * over the batch gives each bill fixed header values, resets its detail, invoice and prepayment
 * entries, and gathers invoice serial numbers and prepayment bill numbers into sets. Existing
 * ap_invoice records that share those serial numbers are then un-audited and deleted. The
 * collected bill numbers are looked up in cas_paybill and ap_paidbill, and a second pass writes
 * the matching ids back onto the prepayment entries.
 */
package kd.fi.arapcommon.ct.convert;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeFieldMappingEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 应付协同回调插件
 *
 */
public class CtFinApSynSavePlugin implements ICtSavePlugIn {

    private static Log logger = LogFactory.getLog(CtFinApSynSavePlugin.class);

    @Override
    public void beforeFieldMapping(BeforeFieldMappingEventArgs e) {
        // Operator handling is passed to CtBotpHelper.processOperator with the raw collaboration
        // entities before any field mapping runs.
        List<CtDataEntity> ctDataEntities = e.getCtDataEntities();
        logger.info("CtFinApSynSavePlugin-beforeFieldMapping");
        CtBotpHelper.processOperator(ctDataEntities);
    }

    @Override
    public void beforeSave(BeforeSaveEventArgs e) {

        logger.info("CtFinApSynSavePlugin-begin:" + RequestContext.get().getTenantId());
        List<DynamicObject> datas = e.getDynamicObjects();
        // The sets span every bill in the batch, so a serial or bill number that repeats across
        // bills is queried only once.
        Set<String> serialnos = new HashSet<>(8);
        Set<String> casPayBillnos = new HashSet<>(8);
        Set<String> apPayBillnos = new HashSet<>(8);
        for (DynamicObject entity : datas) {
            CtBotpHelper.validSrcFileds(entity);

            // The header always gets the same billsrctype and billstatus, whatever the mapping
            // produced, and its uninvoiced amount starts at zero.
            entity.set("billsrctype", "21");
            entity.set("billstatus", "A");
            entity.set("uninvoicedamt", BigDecimal.ZERO);
            DynamicObjectCollection entrys = entity.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entrys) {
                // Every detail line is reset to fully uninvoiced: a line with e_pricetaxtotal 1130
                // ends with e_invoicedamt 0 and e_uninvoicedamt 1130.
                BigDecimal ePriceTaxTotalAmt = entry.getBigDecimal("e_pricetaxtotal");
                entry.set("e_invoicedamt", BigDecimal.ZERO);
                entry.set("e_uninvoicedamt", ePriceTaxTotalAmt);
            }
            DynamicObjectCollection invs = entity.getDynamicObjectCollection("inventry");
            for (DynamicObject inv : invs) {
                String serialno = inv.getString("i_serialno");
                String srcType = inv.getString("i_srctype");
                // Only entries with a non-empty serial number and an i_srctype of "1" or "7" mark
                // an existing invoice for deletion; every entry is still reset below.
                if (StringUtils.isNotEmpty(serialno) && ("1".equals(srcType) || "7".equals(srcType))) {
                    serialnos.add(serialno);
                }
                // The invoice id, bill number and used amount carried over from the source are
                // cleared, so no invoice entry points at an existing invoice when the bill is
                // saved.
                inv.set("invid", BigDecimal.ZERO);
                inv.set("i_billno", "");
                inv.set("i_usedamt", BigDecimal.ZERO);
            }
            DynamicObjectCollection preEntrys = entity.getDynamicObjectCollection("preentry");
            for (DynamicObject preEntry : preEntrys) {
                // Prepayment entries are sorted by y_billtype, and entries of any other type are
                // neither collected here nor given an id later.
                String billType = preEntry.getString("y_billtype");
                if ("cas_paybill".equals(billType)) {
                    casPayBillnos.add(preEntry.getString("y_billno"));
                } else if ("ap_paidbill".equals(billType)) {
                    apPayBillnos.add(preEntry.getString("y_billno"));
                }
            }
        }

        logger.info("CtFinApSynSavePlugin-serialnos is: " + serialnos);
        if (serialnos.size() > 0) {
            // 反审核并删除已存在的同流水号发票
            DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "billno,id,serialno", new QFilter[]{new QFilter("serialno", "in", serialnos)});
            // When no invoice matches, neither operation runs.
            if (invoices.size() > 0) {
                List<Long> invIds = invoices.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
                // Un-audit runs on all matched ids before delete, and each OperationResult goes
                // through OperationHelper.assertResult before the next step runs.
                OperationResult unAuditResult = OperationServiceHelper.executeOperate("nocheckunaudit", "ap_invoice", invIds.toArray(), OperateOption.create());
                OperationHelper.assertResult(unAuditResult);
                // The delete gets its own option carrying the currbizappid, isreffin and
                // ishasright variables, while the un-audit call above uses a bare option.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("currbizappid", "ap");
                operateOption.setVariableValue("isreffin", "true");
                operateOption.setVariableValue("ishasright", "true");
                OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "ap_invoice", invIds.toArray(), operateOption);
                OperationHelper.assertResult(deleteResult);
            }
        }

        logger.info("CtFinApSynSavePlugin-casPayBillnos is: " + casPayBillnos);
        // Unlike the invoice step, these lookups run even when the set is empty.
        DynamicObjectCollection casBills = QueryServiceHelper.query("cas_paybill", "id,billno",
                new QFilter[]{new QFilter("billno", "in", casPayBillnos)});
        // The map is keyed by billno with no merge function, so billno must be unique among the
        // returned rows or toMap throws IllegalStateException.
        Map<String, DynamicObject> casMap = casBills.stream().collect(Collectors.toMap(t -> t.getString("billno"), bill -> bill));

        logger.info("CtFinApSynSavePlugin-apPayBillnos is: " + apPayBillnos);
        DynamicObjectCollection apPaidBills = QueryServiceHelper.query("ap_paidbill", "id,billno",
                new QFilter[]{new QFilter("billno", "in", apPayBillnos)});
        Map<String, DynamicObject> paidMap = apPaidBills.stream().collect(Collectors.toMap(t -> t.getString("billno"), bill -> bill));

        // This second pass needs maps built from the whole batch, which is why it cannot be folded
        // into the first loop.
        for (DynamicObject entity : datas) {
            // 回填预付分录的单据id
            DynamicObjectCollection preEntrys = entity.getDynamicObjectCollection("preentry");
            for (DynamicObject preEntry : preEntrys) {
                String billType = preEntry.getString("y_billtype");
                String billno = preEntry.getString("y_billno");
                if ("cas_paybill".equals(billType)) {
                    // A bill number with no match leaves y_billid unchanged.
                    if (casMap.size() > 0) {
                        DynamicObject casBill = casMap.get(billno);
                        if (casBill != null) {
                            preEntry.set("y_billid", casBill.getLong("id"));
                        }
                    }
                } else if ("ap_paidbill".equals(billType)) {
                    if (paidMap.size() > 0) {
                        DynamicObject paidBill = paidMap.get(billno);
                        if (paidBill != null) {
                            preEntry.set("y_billid", paidBill.getLong("id"));
                        }
                    }
                }
            }
        }

    }

    /**
     * Both helpers get the same event args, and the status update always runs before the source id
     * update.
     */
    @Override
    public void afterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
        // 1、更新协同状态
        CtBotpHelper.updateCoopstatus(e);
        // 2、更新源单id
        CtBotpHelper.updateCTSourceBillID(e);
    }


}
