/*
 * Turns a bill's entity name and operation into a routing key, then passes each bill to one of
 * three CallCloud4ConsolidatedInvoice handlers through a static lookup table. Two entry points
 * share the same loop. doExecute is the BaseECService hook and reads the dataEntities, entityName
 * and operation values that ConsolidatedInvoiceHelper.callCloud4ConsolidatedInvoiceByInfo puts
 * into a CommonParam. callCloud runs the same routing directly. A pair that is not recognised
 * yields an empty key that the table never holds, so that bill is skipped silently. A handler
 * exception leaves the loop at once, and later bills in the array are not processed.
 */
package kd.fi.arapcommon.invcloud;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.invcloud.call.CallCloud4ConsolidatedInvoice;
import kd.sdk.fi.arapcommon.service.TriFunction;

public class ConsolidatedInvoiceECService extends BaseECService {
    /**
     * Filled once in the static block and only read afterwards. Every key must match a string that
     * getBillOperationKey can return, or bills with that key are skipped. Only the two audit keys
     * go to statusUpdate, and only apWrittenOffBillAntiAssign and apInvoiceDelete go to
     * deleteInvoice; every other key goes to billCreate.
     */
    private static final Map<String, TriFunction<DynamicObject, String, String, String>> routerMap = new HashMap<>(50);
    private static final Log logger = LogFactory.getLog(ConsolidatedInvoiceECService.class);

    static {
        routerMap.put("apFinDeleteInvoice", CallCloud4ConsolidatedInvoice::billCreate);
        routerMap.put("apFinBillCollInvoice", CallCloud4ConsolidatedInvoice::billCreate);
        routerMap.put("apFinBillAudit", CallCloud4ConsolidatedInvoice::statusUpdate);
        routerMap.put("apFinBillAssign", CallCloud4ConsolidatedInvoice::billCreate);
        routerMap.put("apFinBillAntiAssign", CallCloud4ConsolidatedInvoice::billCreate);
        routerMap.put("apWrittenOffBillAntiAssign", CallCloud4ConsolidatedInvoice::deleteInvoice);
        routerMap.put("apInvoiceSubmit", CallCloud4ConsolidatedInvoice::billCreate);
        routerMap.put("apInvoiceDelete", CallCloud4ConsolidatedInvoice::deleteInvoice);
        routerMap.put("apApplyPayDeleteInvoice", CallCloud4ConsolidatedInvoice::billCreate);
        routerMap.put("apApplyPayCollInvoice", CallCloud4ConsolidatedInvoice::billCreate);
        routerMap.put("apApplyPayAudit", CallCloud4ConsolidatedInvoice::statusUpdate);
        routerMap.put("apApplyPayAssign", CallCloud4ConsolidatedInvoice::billCreate);
        routerMap.put("apApplyPayAntiAssign", CallCloud4ConsolidatedInvoice::billCreate);
    }

    /**
     * The entity and operation checks are mutually exclusive, so at most one branch assigns a key.
     * With no match the result is "", for example ap_invoice with audit. dataEntity must not be
     * null, because its primary key is always logged.
     */
    public static String getBillOperationKey(DynamicObject dataEntity, String entityName, String operation) {
        String billOperationKey = "";
        if ("ap_finapbill".equals(entityName) && "deleteInvoice".equals(operation)) {
            billOperationKey = "apFinDeleteInvoice";
        }
        if ("ap_finapbill".equals(entityName) && "collInvoice".equals(operation)) {
            billOperationKey = "apFinBillCollInvoice";
        }
        if ("ap_finapbill".equals(entityName) && "audit".equals(operation)) {
            billOperationKey = "apFinBillAudit";
        }
        if ("ap_finapbill".equals(entityName) && "assign".equals(operation)) {
            billOperationKey = "apFinBillAssign";
        }

        if ("ap_finapbill".equals(entityName) && "antiAssign".equals(operation)) {
            // Only the ap_finapbill antiAssign case looks at the bill itself. When iswrittenoff is
            // true the bill goes to deleteInvoice; when it is false it goes to billCreate like the
            // other assign-type keys.
            billOperationKey = dataEntity.getBoolean("iswrittenoff") ? "apWrittenOffBillAntiAssign"
                    : "apFinBillAntiAssign";
        }
        if ("ap_invoice".equals(entityName) && "submit".equals(operation)) {
            billOperationKey = "apInvoiceSubmit";
        }
        if ("ap_invoice".equals(entityName) && "delete".equals(operation)) {
            billOperationKey = "apInvoiceDelete";
        }
        if ("ap_payapply".equals(entityName) && "deleteInvoice".equals(operation)) {
            billOperationKey = "apApplyPayDeleteInvoice";
        }
        if ("ap_payapply".equals(entityName) && "collInvoice".equals(operation)) {
            billOperationKey = "apApplyPayCollInvoice";
        }
        if ("ap_payapply".equals(entityName) && "audit".equals(operation)) {
            billOperationKey = "apApplyPayAudit";
        }
        if ("ap_payapply".equals(entityName) && "assign".equals(operation)) {
            billOperationKey = "apApplyPayAssign";
        }

        if ("ap_payapply".equals(entityName) && "antiAssign".equals(operation)) {
            billOperationKey = "apApplyPayAntiAssign";
        }
        logger.info("billId:{},operationKey:{}", dataEntity.getPkValue(), billOperationKey);
        return billOperationKey;
    }

    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
        // The casts expect a CommonParam that holds exactly these three keys. A wrong type fails
        // with ClassCastException, and a missing dataEntities value fails when the loop starts.
        CommonParam ecParam = (CommonParam) param;
        DynamicObject[] dataEntities = (DynamicObject[]) ecParam.get("dataEntities");
        String entityName = (String) ecParam.get("entityName");
        String operation = (String) ecParam.get("operation");
        for (DynamicObject dataEntity : dataEntities) {
            String operationKey = getBillOperationKey(dataEntity, entityName, operation);
            if (routerMap.containsKey(operationKey)) {
                // The handler's returned response is discarded. Failure reaches the caller only as
                // the KDBizException thrown by CallCloud4ConsolidatedInvoice.handleResponse.
                routerMap.get(operationKey).apply(dataEntity, entityName, operationKey);
            }
        }
        return null;
    }

    /**
     * Same routing as doExecute but with no transaction framework around it.
     * callCloud4ConsolidatedInvoiceWithoutEC uses it to run the handlers synchronously in the
     * caller's thread.
     */
    public static void callCloud(DynamicObject[] dataEntities, String entityName, String operation) {
        for (DynamicObject dataEntity : dataEntities) {
            String operationKey = getBillOperationKey(dataEntity, entityName, operation);
            if (routerMap.containsKey(operationKey)) {
                routerMap.get(operationKey).apply(dataEntity, entityName, operationKey);
            }
        }
    }
}
