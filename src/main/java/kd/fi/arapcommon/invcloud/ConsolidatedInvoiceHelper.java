/*
 * Gates consolidated-invoice calls behind two configuration switches, loads the bills by id, and
 * hands them to ConsolidatedInvoiceECService. The hand-off either registers an EC transaction
 * through ECServiceHelper or calls the service directly. callCloud4ConsolidatedInvoice is the
 * id-based entry and forwards the loaded bills to callCloud4ConsolidatedInvoiceByInfo, which packs
 * them into the CommonParam that doExecute later reads. callCloud4ConsolidatedInvoiceWithoutEC
 * loads bills the same way but routes them at once.
 */
package kd.fi.arapcommon.invcloud;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.arapcommon.business.piaozone.kingdee.helper.XHBillCreateParamHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.util.ErStdConfig;
import kd.fi.arapcommon.util.StdConfig;

public class ConsolidatedInvoiceHelper {

    private static final Log logger = LogFactory.getLog(ConsolidatedInvoiceHelper.class);

    public static void callCloud4ConsolidatedInvoice(List<Long> billIds, String entityName, String operation) {
        // A null or empty id list returns before the configuration is read or anything is loaded.
        if (ObjectUtils.isEmpty(billIds)) {
            return;
        }
        if (!isConsolidatedInvoice()) {
            logger.info("isConsolidatedInvoice:false");
            return;
        }
        QFilter filter = new QFilter("id", "in", billIds);
        // Bills are loaded with the selector XHBillCreateParamHelper gives for this entity. Ids
        // that match no bill are simply absent, and if none match, nothing is registered.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, XHBillCreateParamHelper.getSelector(entityName), filter.toArray());
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }
        logger.info("callCloud4ConsolidatedInvoice by id begin:billType:{},operation:{}", entityName, operation);
        callCloud4ConsolidatedInvoiceByInfo(bills, entityName, operation);
    }


    public static void callCloud4ConsolidatedInvoiceByInfo(DynamicObject[] bills, String entityName, String operation) {
        // The try-with-resources closes the trace span even when registration throws.
        try (TraceSpan s = Tracer.create("ConsolidatedInvoiceECService", "ConsolidatedInvoiceECService")) {
            // The primary keys are gathered in bill order and passed as the business ids for the
            // registration.
            List<Object> billIds = new ArrayList<>(64);
            for (DynamicObject bill : bills) {
                billIds.add(bill.getPkValue());
            }
            CommonParam param = new CommonParam();
            param.put("dataEntities", bills);
            param.put("entityName", entityName);
            param.put("operation", operation);
            // The parameter key names put into param must stay identical to the ones doExecute
            // reads back.
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_consolidate_invoice", null, "fi", "ap", "ConsolidatedInvoiceECService", param, "", billIds);
        }

    }

    /**
     * Both settings must read "true", in any letter case. Boolean.parseBoolean gives false for
     * null or any other text, so a missing setting turns the feature off. The result is never
     * null.
     */
    public static Boolean isConsolidatedInvoice() {
        String isConsolidatedInvoice = StdConfig.get("isConsolidatedInvoice");
        String isCloudXh = ErStdConfig.get("invoicecloud.invoicecloudxh");
        return Boolean.parseBoolean(isConsolidatedInvoice) && Boolean.parseBoolean(isCloudXh);
    }

    /**
     * 直接调用，不通过EC服务注册
     */
    public static void callCloud4ConsolidatedInvoiceWithoutEC(List<Long> billIds, String entityName, String operation) {
        // Unlike callCloud4ConsolidatedInvoice, this entry does no empty checks. Handlers run
        // synchronously, so a KDBizException from a handler reaches this method's caller.
        if (!isConsolidatedInvoice()) {
            logger.info("isConsolidatedInvoice:false");
            return;
        }
        QFilter filter = new QFilter("id", "in", billIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, XHBillCreateParamHelper.getSelector(entityName), filter.toArray());
        logger.info("callCloud4ConsolidatedInvoiceWithoutEC by id begin:billType:{},operation:{}", entityName, operation);
        ConsolidatedInvoiceECService.callCloud(bills, entityName, operation);
    }
}
