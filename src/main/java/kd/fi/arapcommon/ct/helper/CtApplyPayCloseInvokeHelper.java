/*
 * Builds the close request that the group tenant sends to child tenants for payment application
 * bills. Tenants are resolved from the applyorg field. Each batch is reduced to an applyIds list
 * taken from the e_srcsysbillid values on the first-level entry rows.
 */
package kd.fi.arapcommon.ct.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.util.DynamicObjectUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 付款申请单关闭操作的帮助类,用于父租户调用子组接口关闭回写数据
 *
 */
public class CtApplyPayCloseInvokeHelper extends CtApiInvokerFromGroup {

    private static final Log logger = LogFactory.getLog(CtApplyPayCloseInvokeHelper.class);

    public CtApplyPayCloseInvokeHelper(List<DynamicObject> entities) {
        super(entities, ApiUrlEnum.APPLYPAYCLOSE, "applyorg");
    }

    @Override
    public Map<String, Object> convertDataListToInvokeParam(List<DynamicObject> batchEntities) {
        // 只处理一级分录entry上的源系统单据id
        Set<String> set = DynamicObjectUtils.extractEntryFieldSet(batchEntities, "entry", "e_srcsysbillid");
        logger.info("convertDataListToInvokeParam size:{}", set.size());
        // Blank ids are dropped and the rest are parsed as long values, so a non-numeric id throws
        // NumberFormatException. The set removes duplicates, so an id shared by several rows is
        // sent once.
        List<Long> erpBillIds = set.stream().filter(StringUtils::isNotEmpty).map(Long::valueOf).collect(Collectors.toList());
        if (erpBillIds.size() > 0) {
            Map<String, Object> param = new HashMap<>();
            param.put("applyIds", erpBillIds);
            return param;
        }
        // Returning null makes invokeApi skip the post when the batch carries no usable source
        // ids.
        return null;
    }
}
