/*
 * Builds an ap_reversecloserecord object in memory with its fields filled and returns it without
 * saving it. The creation time is the moment of the call.
 */
package kd.fi.arapcommon.indicatorcalc;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 用来生成【反结账记录】格式的DynamicObject，初始化组织、期间、创建信息和所属应用
 */
public class ReverseCloseRecordGenerateHelper {

    public static DynamicObject genRecord(Long orgId,Long period,String appId){
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ap_reversecloserecord");
        record.set("org",orgId);// 反结账组织(org)
        record.set("period",period);// 反结账期间(period)
        record.set("createtime",new Date());// 创建时间(createtime)
        // RequestContext.get() has to return a context for the calling thread here, because the
        // creator is read from it.
        record.set("creater",RequestContext.get().getUserId());// 创建人(creater)
        record.set("application",appId);//所属应用(application)
        return record;
    }


}
