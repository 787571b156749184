/*
 * A cancel-pay freeze variant that starts from payment bill entry ids instead of bill ids.
 * getPayBills loads the cas_paybill rows whose entry id is in the given set and whose payment type
 * biztype is 202. It returns entry, settlement org and core bill fields for the inherited freeze
 * logic.
 */
package kd.fi.arapcommon.service.freeze;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按付款单分录查询预付类付款单的冻结服务
 */
public class RefundAndRenoteFreezeService extends CancelPayFreezeService {

    protected static final Log logger = LogFactory.getLog(RefundAndRenoteFreezeService.class);

    @Deprecated
    @Override
    public Map<String, Set<Long>> getFreezeCoreBillIds(Set<Long> ids, boolean freeze) {
        return null;
    }

    @Override
    protected DynamicObjectCollection getPayBills(Set<Long> ids){
        return QueryServiceHelper.query("cas_paybill", "id, entry.id, entry.settleorg, entry.e_corebillno, entry.e_corebillid, entry.e_corebilltype",
                new QFilter[]{new QFilter("entry.id", "in", ids),new QFilter("entry.e_paymenttype.biztype", "=", "202")});
    }
}
