/*
 * Provides the three handlers, with the TriFunction shape that ConsolidatedInvoiceECService's
 * routing table expects. Each one first checks the bill's serial state through
 * XHBillCreateParamHelper and returns "" to skip the bill. Otherwise it builds an action, runs it,
 * and passes the raw response to handleResponse, which throws KDBizException unless the response
 * parses as successful. statusUpdate and deleteInvoice run the same steps; only the operationKey
 * given to XHStatusUpdateAction tells them apart.
 */
package kd.fi.arapcommon.invcloud.call;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;
import kd.fi.arapcommon.business.piaozone.kingdee.action.XHBillCreateAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.XHStatusUpdateAction;
import kd.fi.arapcommon.business.piaozone.kingdee.helper.XHBillCreateParamHelper;

public class CallCloud4ConsolidatedInvoice {

    protected static final Log logger = LogFactory.getLog(CallCloud4ConsolidatedInvoice.class);

    public static String billCreate(DynamicObject bill, String entityName, String operationKey) {
        logger.info("CallCloud4ConsolidatedInvoice billCreate start,billid:{}", bill.getPkValue());
        // Skips only when the invoice entry is not empty and the serial is null. A bill with an
        // empty invoice entry always goes on to the action, even when its serial is null.
        if (!XHBillCreateParamHelper.isInvoiceEntryEmpty(entityName, bill)
                && XHBillCreateParamHelper.isSerialNull(entityName, bill)) {
            logger.info("CallCloud4ConsolidatedInvoice SerialNull");
            return "";
        }
        XHBillCreateAction billCreateAction = new XHBillCreateAction(entityName, bill, operationKey);
        String response = billCreateAction.execute();
        // The check runs before the return, so a failed response throws and is never returned to
        // the router.
        handleResponse(response, billCreateAction.desc());
        logger.info("CallCloud4ConsolidatedInvoice billCreate end");
        return response;
    }

    public static String statusUpdate(DynamicObject bill, String entityName, String operationKey) {
        logger.info("CallCloud4ConsolidatedInvoice statusUpdate start,billid:{}", bill.getPkValue());
        // Unlike billCreate, this handler skips whenever the serial is null, whatever the bill's
        // invoice entries hold.
        if (XHBillCreateParamHelper.isSerialNull(entityName, bill)) {
            logger.info("CallCloud4ConsolidatedInvoice SerialNull");
            return "";
        }
        XHStatusUpdateAction statusUpdateAction = new XHStatusUpdateAction(bill, operationKey);
        String response = statusUpdateAction.execute();
        handleResponse(response, statusUpdateAction.desc());
        logger.info("CallCloud4ConsolidatedInvoice statusUpdate end");
        return response;
    }

    public static String deleteInvoice(DynamicObject bill, String entityName, String operationKey) {
        logger.info("CallCloud4ConsolidatedInvoice deleteInvoice start ,billid:{}", bill.getPkValue());
        if (XHBillCreateParamHelper.isSerialNull(entityName, bill)) {
            logger.info("CallCloud4ConsolidatedInvoice SerialNull");
            return "";
        }
        XHStatusUpdateAction statusUpdateAction = new XHStatusUpdateAction(bill, operationKey);
        String response = statusUpdateAction.execute();
        handleResponse(response, statusUpdateAction.desc());
        logger.info("CallCloud4ConsolidatedInvoice deleteInvoice end");
        return response;
    }

    private static void handleResponse(String response, String desc) {
        // A response that parses to null produces a generic message with desc put in place of %s.
        // A response that parses but is not successful reports its own description.
        ActionResponse actionResponse = JSON.parseObject(response, ActionResponse.class);
        if (actionResponse != null && actionResponse.success()) {
            return;
        }
        String tipString = (actionResponse == null) ? ResManager.loadKDString("%s：执行失败", "AbstractInvoiceCloud_0", "fi-ap-common", new Object[]{desc})
                : actionResponse.getDescription();
        throw new KDBizException(tipString);
    }
}
