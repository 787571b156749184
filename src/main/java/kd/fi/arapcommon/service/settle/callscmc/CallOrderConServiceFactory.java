/*
 * Picks the order/contract write-back of a settle relation: relations whose main bill is the payable
 * finance bill write back onto purchase orders and contracts, those whose main bill is the receivable
 * finance bill onto sales orders and contracts. Other relations (payment, receipt and bad-debt bills
 * as main bill) have none, and null is given.
 */
package kd.fi.arapcommon.service.settle.callscmc;

import java.util.List;

import kd.fi.arapcommon.enums.SettleRelationEnum;

public class CallOrderConServiceFactory {

    public static ICallOrderConInvoker getCallOrderConService(String settleRelation) {
        List<String> entities = SettleRelationEnum.getEntityByRelation(settleRelation);
        if (entities.isEmpty()) {
            return null;
        }
        String mainEntity = entities.get(0);
        if ("ap_finapbill".equals(mainEntity)) {
            return new OrderConWriteBackInvoker(true);
        }
        if ("ar_finarbill".equals(mainEntity)) {
            return new OrderConWriteBackInvoker(false);
        }
        return null;
    }
}
