/*
 * Example of the payables app's part: its settle service of payables against payments (service "appaysettle", which
 * ApSettleMicroService and the cross-tenant settle sync ask), served to other apps through settings.services. The
 * payables app is not here; this example loads the audited payable bills and the paid payment bills of the call's org,
 * settles each supplier's payables against its own payments by detail row through this module's template
 * (ApPaySettleService) and answers the saved record ids.
 * assignSettle first cuts the rows down to the given amounts (the handle helpers' processBillByDetailParam) and puts each
 * detail's match field values into its row's extension fields, for the named match service to pair the rows by (a row
 * that several details name is settled once per detail).
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.settle.ApPaySettleService;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApPaySettleServiceImpl {

    public SettleResult settle(NoAssignSettleParam param) {
        SettleSchemeVO scheme = scheme(param.isDiffCurrencySettle(), param.getMatchServiceClass());
        scheme.setOnlyByBotp(param.isOnlyByBotp());
        scheme.setOnlyByCoreBill(param.isOnlyByCoreBill());
        scheme.setOnlyByConBill(param.isOnlyByConBill());
        ApPaySettleService service = new ApPaySettleService();
        service.setScheme(scheme);
        Map<String, List<BillSettleVO>> assts = byCounterparty(service.getAsstListVO(loadAsst(param.getOrgId(), param.getAsstBillIds())));
        List<Object> recordPks = new ArrayList<>(8);
        for (Map.Entry<String, List<BillSettleVO>> mains : byCounterparty(service.getMainListVO(loadMain(param.getOrgId(), param.getMainBillIds()))).entrySet()) {
            service.settleByVO(mains.getValue(), assts.get(mains.getKey()), scheme, param.getSettleType());
            recordPks.addAll(scheme.getRecordPks());
        }
        scheme.setRecordPks(recordPks);
        return result(scheme);
    }

    /** Each supplier's rows, the supplier's payables settling only against its own payments. */
    private static Map<String, List<BillSettleVO>> byCounterparty(List<BillSettleVO> rows) {
        return rows.stream().collect(Collectors.groupingBy(row -> row.getAsstActType() + "_" + row.getAsstActId(), LinkedHashMap::new, Collectors.toList()));
    }

    public SettleResult assignSettle(AssignSettleParam param) {
        SettleSchemeVO scheme = scheme(param.isDiffCurrencySettle(), param.getMatchServiceClass());
        DynamicObject[] mainBills = loadMain(param.getOrgId(), billIds(param.getMainDetailParamList()));
        DynamicObject[] asstBills = loadAsst(param.getOrgId(), billIds(param.getAsstDetailParamList()));
        FinApBillHandleHelper.processBillByDetailParam(param, mainBills, param.getMainDetailParamList(), 1);
        PayBillHandleHelper.processBillByDetailParam(param, asstBills, param.getAsstDetailParamList());
        ApPaySettleService service = new ApPaySettleService();
        service.setScheme(scheme);
        List<BillSettleVO> mainList = putMatchFieldValues(service.getMainListVO(mainBills), param.getMainDetailParamList());
        List<BillSettleVO> asstList = putMatchFieldValues(service.getAsstListVO(asstBills), param.getAsstDetailParamList());
        service.settleByVO(mainList, asstList, scheme, param.getSettleType());
        return result(scheme);
    }

    private static SettleSchemeVO scheme(boolean diffCurrencySettle, String matchServiceClass) {
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setSettleEntryParam(1);
        scheme.setDiffCurrencySettle(diffCurrencySettle);
        scheme.setMatchServiceClass(matchServiceClass);
        return scheme;
    }

    private static DynamicObject[] loadMain(long orgId, Collection<Long> ids) {
        return FinApBillHandleHelper.load(new QFilter[] {new QFilter("id", "in", ids), new QFilter("org", "=", orgId)}, false);
    }

    private static DynamicObject[] loadAsst(long orgId, Collection<Long> ids) {
        return PayBillHandleHelper.loadPay(new QFilter[] {new QFilter("id", "in", ids), new QFilter("org", "=", orgId)});
    }

    private static List<Long> billIds(List<SettleDetailParam> details) {
        return details.stream().map(SettleDetailParam::getBillId).distinct().collect(Collectors.toList());
    }

    /** A row that several details name (say two synced settle records of one row) becomes one row per detail, with its amount. */
    private static List<BillSettleVO> putMatchFieldValues(List<BillSettleVO> rows, List<SettleDetailParam> details) {
        List<BillSettleVO> out = new ArrayList<>(rows.size());
        for (BillSettleVO row : rows) {
            List<SettleDetailParam> own = details.stream().filter(d -> d.getBillId() == row.getId() && d.getBillEntryId() == row.getEntryId())
                    .collect(Collectors.toList());
            for (SettleDetailParam d : own) {
                BillSettleVO part = own.size() == 1 ? row : (BillSettleVO) row.clone();
                part.getExtFields().putAll(d.getMatchFieldValues());
                if (own.size() > 1) {
                    part.setEntryUnSettleAmt(d.getSettleAmt());
                }
                out.add(part);
            }
            if (own.isEmpty()) {
                out.add(row);
            }
        }
        return out;
    }

    private static SettleResult result(SettleSchemeVO scheme) {
        SettleResult result = new SettleResult();
        result.setSettleRecordPKs(new ArrayList<>(scheme.getRecordPks()));
        return result;
    }
}
