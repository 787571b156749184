/*
 * Gives the manual settle service for a settle relation. The receivable and payable apps supply
 * the services; each is named, by class, in the system config manualSettleService.<relation>
 * (for example manualSettleService.appaysettle) and made with its no-argument constructor, a new
 * one per call. A relation without a service fails with a business error.
 */
package kd.fi.arapcommon.service.settleconsole;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

public class SettleConsoleSettleFactory {

    private static final String CONFIG_PREFIX = "manualSettleService.";

    public static IManualSettleService getManualService(String settleRelation) {
        String serviceClass = StdConfig.get(CONFIG_PREFIX + settleRelation);
        if (StringUtils.isEmpty(serviceClass)) {
            throw new KDBizException(String.format(ResManager.loadKDString("结算关系“%s”没有可用的手工结算服务。",
                    "SettleConsoleSettleFactory_0", "fi-arapcommon"), settleRelation));
        }
        try {
            Object service = Class.forName(serviceClass.trim()).getDeclaredConstructor().newInstance();
            return (IManualSettleService) service;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("结算关系“%1$s”的手工结算服务“%2$s”无法创建。",
                    "SettleConsoleSettleFactory_1", "fi-arapcommon"), settleRelation, serviceClass));
        }
    }
}
