/*
 * Sends a status-update request for one bill to the FpzsService statusUpdate method and returns
 * the reply as a JSON string. The bill id is read once in the constructor and used only for
 * logging. The request itself is rebuilt from the entity and operation key by
 * XHStatusUpdateParamHelper each time execute runs.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.statusupdate.XHStatusUpdateParam;
import kd.fi.arapcommon.business.piaozone.kingdee.helper.XHStatusUpdateParamHelper;

/**
 * 星瀚
 */
public class XHStatusUpdateAction extends AbstractAction {

    private Long pk;
    private DynamicObject dataEntity;
    private String operationKey;
    public XHStatusUpdateAction(DynamicObject dataEntity, String operationKey){
        // Reading "id" here needs a non-null entity when the action is constructed.
        this.pk = dataEntity.getLong("id");
        this.dataEntity = dataEntity;
        this.operationKey = operationKey;
    }

    @Override
    public String execute() {
        XHStatusUpdateParam xhStatusUpdateParam = XHStatusUpdateParamHelper.getXHStatusUpdateParam(
                this.dataEntity, operationKey
        );
        @SuppressWarnings("unchecked")
        Map<String, Object> mapParam = (Map<String, Object>) JSON.toJSON(xhStatusUpdateParam);

        // The bean is logged directly, and its content is the same as mapParam.
        logger.info("XHStatusUpdateAction.execute,billId:{},request param:{}", pk, JSON.toJSONString(xhStatusUpdateParam));
        @SuppressWarnings("unchecked")
        Map<String, Object> response = (Map<String, Object>) DispatchServiceHelper
                .invokeBizService("imc", "rim", "FpzsService", "statusUpdate", new Object[] {mapParam});
        // A null reply is serialised as "null" rather than throwing here.
        String responseJson = JSON.toJSONString(response);
        logger.info("XHStatusUpdateAction.execute,response:{}", responseJson);
        return responseJson;
    }

    @Override
    public String desc() {
        return "XHStatusUpdateAction";
    }
}
