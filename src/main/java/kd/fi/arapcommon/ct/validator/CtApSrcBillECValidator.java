/*
 * Before a payable financial bill is submitted in a cross-tenant setup on a non-group tenant,
 * checks the payable financial bills it was made from (sourcebilltype ap_finapbill, as for
 * adjusting or premium bills) against the group tenant's data, in the same way as
 * CtSrcBusBillECValidator does for business bills. It is skipped when the config key
 * CtApSrcBillECValidator is "false".
 */
package kd.fi.arapcommon.ct.validator;

import kd.fi.arapcommon.ct.service.check.CtFinApDataECCheckService;
import kd.fi.arapcommon.ct.service.check.ICtDataECCheckService;

/**
 * 财务应付单提交时校验源财务应付单与集团租户数据的一致性
 */
public class CtApSrcBillECValidator extends CtSrcBusBillECValidator {

    @Override
    protected String getSrcEntity() {
        return "ap_finapbill";
    }

    @Override
    protected String getSrcSelector() {
        return "billno,billstatus,pricetaxtotal,unsettleamount,asstact";
    }

    @Override
    protected ICtDataECCheckService getCheckService() {
        return new CtFinApDataECCheckService();
    }

    @Override
    protected String getSwitchKey() {
        return "CtApSrcBillECValidator";
    }
}
