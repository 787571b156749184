/*
 * Asks the FpzsService delete method to remove the record for one bill, identified by its primary
 * key and its entity type name. The service's JSONObject reply is returned as JSON text.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 星瀚
 *
 */
public class DeleteActionXh extends AbstractAction {
	
    private static Log logger = LogFactory.getLog(DeleteAction.class);
    private DynamicObject dataEntity;
    private Object pk;

    public DeleteActionXh(DynamicObject org, Object pk, DynamicObject dataEntity) {
        this.pk = pk;
        this.dataEntity = dataEntity;
    }

    @Override
    public String execute() {
        // The entity name is read from dataEntity at execute time, so dataEntity must not be null.
        String entityId = this.dataEntity.getDataEntityType().getName();
        Map<String, Object> param = new HashMap<>(2);
        param.put("billId", this.pk);
        param.put("entityId", entityId);
        logger.info("DeleteActionXh.execute,request param:{}", JSON.toJSONString(param));
        // The map is passed as the only argument. The reply must be a JSONObject, or the cast
        // throws.
        JSONObject raw_response = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "delete",
            new Object[] {param});
        logger.info("DeleteActionXh.execute,response:{}", raw_response.toJSONString());
        // The reply is turned back into a string because execute returns text that callers parse
        // themselves.
        return raw_response.toJSONString();
    }

    @Override
    public String desc() {
        return "Delete ActionXh";
    }
}
