/*
 * Sends freeze requests to a handler chosen by bill entity. ctFreeze does nothing unless
 * cross-tenant is enabled and the current tenant is the group tenant. It then looks up the
 * FreezeVO's bill entity in a static map that is filled once, when the class loads.
 */
package kd.fi.arapcommon.ct.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

/**
 * 跨租户冻结处理辅助类，按单据实体分发到不同的处理实现
 *
 */
public class CtFreezeHelper {

    private static final Log log = LogFactory.getLog(CtFreezeHelper.class);
    
    private static final Map<String, Consumer<FreezeVO>> entityMap = new HashMap<>();

    static {
        // 不同类型时分发到不同的实现
        entityMap.put("ap_payapply", new CtPayApplyFreezeHandler());
    }

    public static void ctFreeze(FreezeVO freezeVO) {
        if (!CtBotpHelper.isCt()) {
            return;
        }
        if (!CtBotpHelper.isGroupTenant()) {
            return;
        }
        String billEntity = freezeVO.getBillEntity();
        // 不同类型时分发到不同的实现，未配置的实体不处理
        entityMap.getOrDefault(billEntity, vo -> {
        }).accept(freezeVO);
    }

}
