/*
 * Sends a create request for one bill to the FpzsService billCreate method and returns the reply
 * as a JSON string. BizExtendHelper builds the request map from a new XHBillCreateParamHelper, the
 * bill entity, the entity name and the operation key. Because this happens when execute runs, the
 * request reflects the entity's state at that moment, not at construction.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.helper.XHBillCreateParamHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;

public class XHBillCreateAction extends AbstractAction {

    private String entityName;
    private DynamicObject dataEntity;
    private String operationKey;
    public XHBillCreateAction(String entityName, DynamicObject dataEntity, String operationKey){
        this.entityName = entityName;
        this.dataEntity = dataEntity;
        this.operationKey = operationKey;
    }

    @Override
    public String execute() {
        Map<String, Object> mapParam = BizExtendHelper.getXHBillCreateParam(
                new XHBillCreateParamHelper(), this.dataEntity, entityName, operationKey
        );

        // logger is not declared here and comes from AbstractAction.
        logger.info("XHBillCreateAction.execute,billid:{},request param:{}",this.dataEntity.getPkValue(), JSON.toJSONString(mapParam));
        @SuppressWarnings("unchecked")
        Map<String, Object> response = (Map<String, Object>) DispatchServiceHelper
                .invokeBizService("imc", "rim", "FpzsService", "billCreate", new Object[] {mapParam});
        // A null reply becomes the text "null", which ActionWrapper4Op.executeResponse parses to
        // null and reports as a failure.
        String responseJson = JSON.toJSONString(response);
        logger.info("XHBillCreateAction.execute,response:{}", responseJson);
        return responseJson;
    }

    @Override
    public String desc() {
        return "XHBillCreateAction";
    }
}
