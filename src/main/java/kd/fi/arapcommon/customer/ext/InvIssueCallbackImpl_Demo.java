/*
 * Sample invoice-issue callback. It parses the callback JSON, collects the primary keys of the AR
 * bills it lists, and then, inside a transaction handle, looks up the source bills of those
 * "ar_finarbill" records and takes the ids found under "sm_xxxbill". Any exception marks the
 * handle for rollback and is rethrown.
 */
package kd.fi.arapcommon.customer.ext;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.tx.TXMocker;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.imc.bdm.common.dto.FiBotpCallBackArBillVo;
import kd.imc.bdm.common.dto.FiBotpCallBackVo;
import kd.sdk.fi.ar.extpoint.invoice.IInvIssueCallback;

/**
 * 业务化改造 - 生成完票回调
 */
public class InvIssueCallbackImpl_Demo implements IInvIssueCallback {
    /**
     * 默认实现
     * @param callBackVoJson 回调数据
     */
    @Override
    public void afterProcess(String callBackVoJson) {
        // 默认的回调内容
        final FiBotpCallBackVo callBackVo = JSONObject.parseObject(callBackVoJson, FiBotpCallBackVo.class);
        String invoiceCode = callBackVo.getInvoiceCode(); //发票代码
        String invoiceNo = callBackVo.getInvoiceNo(); //发票号码
        List<FiBotpCallBackArBillVo> arBillVos = callBackVo.getArs(); //此次回调关联的应收单列表
        // Streams getArs() directly, so the callback must always include the AR bill list.
        List<Long> finPks = arBillVos.stream().map(FiBotpCallBackArBillVo::getArBillPk).collect(Collectors.toList());
        //从发票找到 关联的单据 回写数据
        try (TXHandle tx = TXMocker.requiresNew("InvIssueCallback.afterProcess")){
            try {
                // The result is keyed by source entity name, with a set of ids for each.
                Map<String, HashSet<Long>> linkBills = BFTrackerServiceHelper.findSourceBills("ar_finarbill", finPks.toArray(new Long[0]));
                Set<Long> srcPks = linkBills.get("sm_xxxbill");
                if(EmptyUtils.isNotEmpty(srcPks)){
                }
            } catch (Exception e) {
                // Marks rollback before rethrowing, so the handle is closed in a rolled-back state
                // and the caller still sees the original exception.
                tx.markRollback();
                throw e;
            }
        }
    }
}
