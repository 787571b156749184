/*
 * Gives the cross-tenant consistency check service of a bill entity: payable and receivable
 * financial and business bills, and the settle records of both sides. Any other entity has no
 * check and is refused.
 */
package kd.fi.arapcommon.ct.service.check;

import kd.bos.exception.KDBizException;

/**
 * 跨租户数据一致性校验服务工厂
 */
public class CtDataECCheckServiceFactory {

    public static ICtDataECCheckService getService(String entity) {
        if (entity == null) {
            throw new KDBizException("no cross-tenant consistency check for entity: null");
        }
        switch (entity) {
            case "ap_finapbill":
                return new CtFinApDataECCheckService();
            case "ar_finarbill":
                return new CtFinArDataECCheckService();
            case "ap_busbill":
                return new CtBusApDataECCheckService();
            case "ar_busbill":
                return new CtBusArDataECCheckService();
            case "ap_settlerecord":
            case "ar_settlerecord":
                return new CtSettleRecordECCheckService();
            default:
                throw new KDBizException("no cross-tenant consistency check for entity: " + entity);
        }
    }
}
