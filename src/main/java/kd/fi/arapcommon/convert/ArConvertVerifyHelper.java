/*
 * Blocks a conversion when a selected source bill already has a target bill. Only the targets
 * sim_original_bill and ar_invoice are checked; each passes its own resource id, which
 * convertVerify later uses to choose the message. convertVerify collects the selected primary keys
 * and bill numbers, asks ArApHelper.isHasSameTarBill which keys already have a target, and throws
 * a KDBizException naming those bills.
 */
package kd.fi.arapcommon.convert;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.sdk.fi.ar.extpoint.plugin.IConvertVerify;

/**
 * 应收单据转换校验
 */
public class ArConvertVerifyHelper implements IConvertVerify {

    @Override
    public void verifyHasSameTarBill(BeforeBuildRowConditionEventArgs e, String srcEntityName, String tarEntityName) {
        switch (tarEntityName){
            case "sim_original_bill":
                convertVerify(e,srcEntityName,tarEntityName,"InvoiceConvertPlugin_2","fi-ar-formplugin");
                break;
            case "ar_invoice":
                convertVerify(e,srcEntityName,tarEntityName,"BusArBill2OriginalBillPlugin_0","fi-ar-formplugin");
                break;
            default:
                break;
        }
    }

    private void convertVerify(BeforeBuildRowConditionEventArgs e,String srcEntityName, String tarEntityName,String resourceID, String sysemType) {
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        HashMap<Long, String> idAndBillNoMap = new HashMap<>(selectedRows.size());
        Set<Long> pks = new HashSet<>(selectedRows.size());

        for(ListSelectedRow row : selectedRows){
            // Each primary key must be a Long, or the cast fails; duplicate rows collapse into one
            // entry in both the set and the map.
            Long pk = (Long) row.getPrimaryKeyValue();
            pks.add(pk);
            idAndBillNoMap.put(pk,row.getBillNo());
        }

        Map<Long, Boolean> existTargetBillMap = ArApHelper.isHasSameTarBill(srcEntityName,
                pks.toArray(new Long[0]), tarEntityName);

        StringBuilder errMsg = new StringBuilder();
        for (Map.Entry<Long, Boolean> nextEntry : existTargetBillMap.entrySet()) {
            // Boolean.TRUE.equals treats a null entry as having no existing target. Bill numbers
            // are joined with 、, so flagged bills A1 and A2 give A1、A2, in the map's iteration
            // order.
            if (Boolean.TRUE.equals(nextEntry.getValue())) {
                if (errMsg.length() > 0) {
                    errMsg.append('、');
                }
                errMsg.append(idAndBillNoMap.get(nextEntry.getKey()));
            }
        }

        if (errMsg.length() > 0) {
            String errMsgStr="";
            // These are the two messages paired with the two resource ids in verifyHasSameTarBill:
            // the bill was already invoiced through an invoicing request, or through an invoicing
            // bill.
            if ("InvoiceConvertPlugin_2".equals(resourceID)) {
                errMsgStr = ResManager.loadKDString("单据：%s，已通过开票申请进行开票，请检查。", resourceID, sysemType, new Object[]{errMsg.toString()});
            }else if("BusArBill2OriginalBillPlugin_0".equals(resourceID)){
                errMsgStr = ResManager.loadKDString("单据：%s，已通过开票单进行开票，请检查。", resourceID, sysemType, new Object[]{errMsg.toString()});
            }
            throw new KDBizException(errMsgStr);
        }
    }
}
