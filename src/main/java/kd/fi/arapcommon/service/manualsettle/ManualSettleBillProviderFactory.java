/*
 * Builds the bill providers of the manual settlement form: the main side reads the relation's main
 * bill entity, the assisting side its assisting one (SettleRelationEnum).
 */
package kd.fi.arapcommon.service.manualsettle;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.exception.ManaulSettleQueryException;

public class ManualSettleBillProviderFactory {

    public static IManualSettleBillProvider getMainBillProvider(ManualProviderParam param) {
        return new ManualSettleBillProvider(getEntity(param.getSettleRelation(), 0), param);
    }

    public static IManualSettleBillProvider getAsstBillProvider(ManualProviderParam param) {
        return new ManualSettleBillProvider(getEntity(param.getSettleRelation(), 1), param);
    }

    private static String getEntity(String settleRelation, int side) {
        List<String> entities = SettleRelationEnum.getEntityByRelation(settleRelation);
        if (entities.size() <= side) {
            throw new ManaulSettleQueryException(String.format(ResManager.loadKDString("未知的结算关系%s。", "ManualSettleBillProviderFactory_0",
                "fi-arapcommon"), settleRelation));
        }
        return entities.get(side);
    }
}
