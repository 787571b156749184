/*
 * Consistency check of payable business bills (ap_busbill) against the other tenant's bill of the
 * same number, read through the APBUSBILLGETLIST list API: bill status, then pricetaxtotal, unwoffamt, asstact.
 */
package kd.fi.arapcommon.ct.service.check;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;

/**
 * 暂估应付单跨租户数据一致性校验
 */
public class CtBusApDataECCheckService extends AbstractCtBillAmountECCheckService {

    @Override
    protected String getQueryApiUrl() {
        return ApiUrlEnum.APBUSBILLGETLIST.getValue();
    }

    @Override
    protected Map<String, String> getCompareFields() {
        Map<String, String> fields = new LinkedHashMap<>(4);
        fields.put("pricetaxtotal", ResManager.loadKDString("应付金额", "CtBusApDataECCheckService_pricetaxtotal", "fi-arapcommon"));
        fields.put("unwoffamt", ResManager.loadKDString("未冲销金额", "CtBusApDataECCheckService_unwoffamt", "fi-arapcommon"));
        fields.put("asstact", ResManager.loadKDString("往来户", "CtBusApDataECCheckService_asstact", "fi-arapcommon"));
        return fields;
    }
}
