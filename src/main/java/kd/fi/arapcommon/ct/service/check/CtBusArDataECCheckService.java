/*
 * Consistency check of receivable business bills (ar_busbill) against the other tenant's bill of the
 * same number, read through the ARBUSBILLGETLIST list API: bill status, then recamount, unwoffamt, asstact.
 */
package kd.fi.arapcommon.ct.service.check;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;

/**
 * 暂估应收单跨租户数据一致性校验
 */
public class CtBusArDataECCheckService extends AbstractCtBillAmountECCheckService {

    @Override
    protected String getQueryApiUrl() {
        return ApiUrlEnum.ARBUSBILLGETLIST.getValue();
    }

    @Override
    protected Map<String, String> getCompareFields() {
        Map<String, String> fields = new LinkedHashMap<>(4);
        fields.put("recamount", ResManager.loadKDString("应收金额", "CtBusArDataECCheckService_recamount", "fi-arapcommon"));
        fields.put("unwoffamt", ResManager.loadKDString("未冲销金额", "CtBusArDataECCheckService_unwoffamt", "fi-arapcommon"));
        fields.put("asstact", ResManager.loadKDString("往来户", "CtBusArDataECCheckService_asstact", "fi-arapcommon"));
        return fields;
    }
}
