/*
 * Consistency check of receivable financial bills (ar_finarbill) against the other tenant's bill of the
 * same number, read through the ARFINARBILLGETLIST list API: bill status, then recamount, unsettleamount, asstact.
 */
package kd.fi.arapcommon.ct.service.check;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;

/**
 * 财务应收单跨租户数据一致性校验
 */
public class CtFinArDataECCheckService extends AbstractCtBillAmountECCheckService {

    @Override
    protected String getQueryApiUrl() {
        return ApiUrlEnum.ARFINARBILLGETLIST.getValue();
    }

    @Override
    protected Map<String, String> getCompareFields() {
        Map<String, String> fields = new LinkedHashMap<>(4);
        fields.put("recamount", ResManager.loadKDString("应收金额", "CtFinArDataECCheckService_recamount", "fi-arapcommon"));
        fields.put("unsettleamount", ResManager.loadKDString("未结算金额", "CtFinArDataECCheckService_unsettleamount", "fi-arapcommon"));
        fields.put("asstact", ResManager.loadKDString("往来户", "CtFinArDataECCheckService_asstact", "fi-arapcommon"));
        return fields;
    }
}
