/*
 * Consistency check of payable financial bills (ap_finapbill) against the other tenant's bill of the
 * same number, read through the APFINAPBILLGETLIST list API: bill status, then pricetaxtotal, unsettleamount, asstact.
 */
package kd.fi.arapcommon.ct.service.check;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;

/**
 * 财务应付单跨租户数据一致性校验
 */
public class CtFinApDataECCheckService extends AbstractCtBillAmountECCheckService {

    @Override
    protected String getQueryApiUrl() {
        return ApiUrlEnum.APFINAPBILLGETLIST.getValue();
    }

    @Override
    protected Map<String, String> getCompareFields() {
        Map<String, String> fields = new LinkedHashMap<>(4);
        fields.put("pricetaxtotal", ResManager.loadKDString("应付金额", "CtFinApDataECCheckService_pricetaxtotal", "fi-arapcommon"));
        fields.put("unsettleamount", ResManager.loadKDString("未结算金额", "CtFinApDataECCheckService_unsettleamount", "fi-arapcommon"));
        fields.put("asstact", ResManager.loadKDString("往来户", "CtFinApDataECCheckService_asstact", "fi-arapcommon"));
        return fields;
    }
}
