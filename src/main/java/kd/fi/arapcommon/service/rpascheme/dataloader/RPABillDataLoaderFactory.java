/*
 * Gives the RPA bill data loader of a settle bill type.
 */
package kd.fi.arapcommon.service.rpascheme.dataloader;

import kd.fi.arapcommon.service.rpascheme.entity.RPABillDataParam;

public class RPABillDataLoaderFactory {

    public static RPABillDataLoader createInstance(String entityName, RPABillDataParam param) {
        if (param.getEntityName() == null) {
            param.setEntityName(entityName);
        }
        return new SettleBillDataLoader(param);
    }
}
