/*
 * Freeze and unfreeze of bills from a bill list or a service. The instance side works with the
 * list's view: it asks before unauditing frozen bills, turns a freeze operation's selection into
 * a FreezeVO, decides whether the freeze page must be shown for a reason first, and opens the
 * freeze log of a bill. The static side does the update: it loads the bills of a FreezeVO (only
 * those of its org when an org field is given), sets the header and entry freeze states, saves
 * the bills and writes one ap_freezelog row per bill, or per entry for an entry-level freeze.
 */
package kd.fi.arapcommon.service.freeze;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.FreezeStateEnum;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

public class FreezeServiceHelper {

    /** The page where the user gives the freeze reason; it closes with {"freezeVO": the request}. */
    public static final String FREEZE_FORM = "ap_billfreeze";
    private static final String OPERATION_CONFIRM_FORM = "ap_operationconfirm";
    private static final String FREEZE_LOG = "ap_freezelog";

    private final IFormView view;

    public FreezeServiceHelper(IFormView view) {
        this.view = view;
    }

    /**
     * Before unaudit: frozen bills of orgs whose unaudit-auto-unfreeze parameter is off are
     * listed in the confirm page, whose close reports to the plugin as "operationConfirm".
     * Returns true (cancel the unaudit for now) when the page was opened.
     */
    public boolean unAuditOpConfirm(IFormPlugin plugin, DynamicObjectCollection freezeBills, String orgKey,
            String freezeStateKey, String autoUnFreezeParamKey) {
        List<String> msgs = new ArrayList<>(freezeBills.size());
        for (DynamicObject bill : freezeBills) {
            long orgId = bill.getLong(orgKey);
            if (!SystemParameterHelper.getAPBooleanParam(orgId, autoUnFreezeParamKey)) {
                msgs.add(String.format(ResManager.loadKDString("单据“%1$s”的冻结状态为“%2$s”，反审核后将解冻。", "FreezeServiceHelper_0",
                        "fi-arapcommon", new Object[0]), bill.getString("billno"), stateName(bill.getString(freezeStateKey))));
            }
        }
        if (msgs.isEmpty()) {
            return false;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(OPERATION_CONFIRM_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", ResManager.loadKDString("所选单据存在已冻结的单据，是否继续反审核？", "FreezeServiceHelper_1",
                "fi-arapcommon", new Object[0]));
        parameter.setCustomParam("errorMsg", String.join("\n", msgs));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "operationConfirm"));
        view.showForm(parameter);
        return true;
    }

    /**
     * Fills the request of a freeze ("freeze") or unfreeze operation of the list: the bills that
     * passed, their entity and the target state; the request is for whole bills.
     */
    public void convertFreezeVO(FreezeVO freezeVO, String key, List<Object> ids, String billFormId) {
        freezeVO.setBillEntity(billFormId);
        freezeVO.setPkIds(new ArrayList<>(ids));
        freezeVO.setFreezeOpKey(key);
        freezeVO.setFreezeState("freeze".equals(key) ? FreezeStateEnum.ALLFREEZE.getValue() : FreezeStateEnum.UNFREEZE.getValue());
        freezeVO.setOpType("manual");
        freezeVO.setEntryFreeze(false);
    }

    /**
     * When the org's reason parameter for this direction is on, opens the freeze page (its close
     * reports to the plugin as "bar_freeze") and leaves next unset; otherwise sets next so the
     * caller updates at once. Failures of a partly successful operation go to the page too.
     */
    public void freezeDispose(FreezeVO freezeVO, String freezeWhyParamKey, String unFreezeWhyParamKey,
            OperationResult operationResult, IFormPlugin plugin) {
        boolean freeze = FreezeStateEnum.ALLFREEZE.getValue().equals(freezeVO.getFreezeState());
        String paramKey = freeze ? freezeWhyParamKey : unFreezeWhyParamKey;
        boolean needReason = freezeVO.getOrgId() != null && SystemParameterHelper.getAPBooleanParam(freezeVO.getOrgId(), paramKey);
        if (!needReason) {
            freezeVO.setNext(true);
            return;
        }
        freezeVO.setNext(false);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FREEZE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("billEntity", freezeVO.getBillEntity());
        parameter.setCustomParam("pkIds", freezeVO.getPkIds());
        parameter.setCustomParam("freezeState", freezeVO.getFreezeState());
        parameter.setCustomParam("orgId", freezeVO.getOrgId());
        if (!freezeVO.isShowMessage() && operationResult != null) {
            parameter.setCustomParam("errorMsg", operationResult.getAllErrorOrValidateInfo().stream()
                    .map(IOperateInfo::getMessage).collect(Collectors.joining("\n")));
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, "bar_freeze"));
        view.showForm(parameter);
    }

    /** Opens the freeze log list of the given bills. */
    public void searchFreezeLog(List<String> billIds) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(FREEZE_LOG);
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("billid", billIds);
        view.showForm(parameter);
    }

    /**
     * Loads the request's bills, by bill id or else by entry id; with an org field, only the bills
     * of the request's org are kept, and a request without org takes the first bill's.
     */
    public static void reloadBill(FreezeVO freezeVO, String orgKey) {
        QFilter filter;
        if (freezeVO.getPkIds() != null && !freezeVO.getPkIds().isEmpty()) {
            filter = new QFilter("id", "in", freezeVO.getPkIds());
        } else {
            filter = new QFilter(freezeVO.getEntryEntity() + ".id", "in", freezeVO.getEntryIds());
        }
        if (orgKey != null && freezeVO.getOrgId() != null && freezeVO.getOrgId() != 0L) {
            filter = filter.and(new QFilter(orgKey, "=", freezeVO.getOrgId()));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(freezeVO.getBillEntity(), selector(freezeVO, orgKey), new QFilter[] {filter});
        if (orgKey != null && (freezeVO.getOrgId() == null || freezeVO.getOrgId() == 0L) && bills.length > 0) {
            freezeVO.setOrgId(bills[0].getLong(orgKey + ".id"));
        }
        freezeVO.setBills(new ArrayList<>(Arrays.asList(bills)));
    }

    private static String selector(FreezeVO freezeVO, String orgKey) {
        StringBuilder selector = new StringBuilder("id,billno,freezestate");
        if (orgKey != null) {
            selector.append(',').append(orgKey);
        }
        if (freezeVO.getEntryEntity() != null) {
            selector.append(',').append(freezeVO.getEntryEntity()).append(".id");
        }
        return selector.toString();
    }

    /**
     * Sets the target state on the loaded bills. A whole-bill request sets the header and every
     * entry; an entry-level request sets the listed entries and derives the header: all entries
     * frozen gives allfreeze, none gives unfreeze, else partfreeze.
     */
    public static void setBillFeezeState(FreezeVO freezeVO, String freezeStateKey, String entryKey, String entryFreezeStateKey) {
        String state = freezeVO.getFreezeState();
        Set<Long> entryIds = freezeVO.getEntryIds() == null ? new HashSet<>() : new HashSet<>(freezeVO.getEntryIds());
        if (freezeVO.isEntryFreeze() && entryKey != null && !freezeVO.getBills().isEmpty()) {
            List<Object> billIds = freezeVO.getBills().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
            DynamicObject[] loaded = BusinessDataServiceHelper.load(freezeVO.getBillEntity(), "id,billno," + freezeStateKey + ","
                    + entryKey + ".id," + entryKey + "." + entryFreezeStateKey, new QFilter[] {new QFilter("id", "in", billIds)});
            freezeVO.setBills(new ArrayList<>(Arrays.asList(loaded)));
        }
        for (DynamicObject bill : freezeVO.getBills()) {
            DynamicObjectCollection entries = entryKey == null ? new DynamicObjectCollection() : bill.getDynamicObjectCollection(entryKey);
            if (!freezeVO.isEntryFreeze()) {
                bill.set(freezeStateKey, state);
                entries.forEach(entry -> entry.set(entryFreezeStateKey, state));
                continue;
            }
            int frozen = 0;
            for (DynamicObject entry : entries) {
                if (entryIds.contains(entry.getLong("id"))) {
                    entry.set(entryFreezeStateKey, state);
                }
                if (FreezeStateEnum.ALLFREEZE.getValue().equals(entry.getString(entryFreezeStateKey))) {
                    frozen++;
                }
            }
            String billState = frozen == 0 ? FreezeStateEnum.UNFREEZE.getValue()
                    : frozen == entries.size() ? FreezeStateEnum.ALLFREEZE.getValue() : FreezeStateEnum.PARTFREEZE.getValue();
            bill.set(freezeStateKey, billState);
        }
    }

    /** Saves the bills' new states and writes their freeze log rows. */
    public static void updateBillAndSaveFreezeLog(FreezeVO freezeVO) {
        List<DynamicObject> bills = freezeVO.getBills();
        if (bills == null || bills.isEmpty()) {
            return;
        }
        SaveServiceHelper.update(bills.toArray(new DynamicObject[0]));
        Set<Long> entryIds = freezeVO.getEntryIds() == null ? new HashSet<>() : new HashSet<>(freezeVO.getEntryIds());
        List<DynamicObject> logs = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            if (!freezeVO.isEntryFreeze()) {
                logs.add(newLog(freezeVO, bill, "bill"));
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(freezeVO.getEntryEntity());
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                if (entryIds.contains(entry.getLong("id"))) {
                    DynamicObject log = newLog(freezeVO, bill, "entry");
                    log.set("billentryid", String.valueOf(entry.getLong("id")));
                    log.set("lineno", i + 1);
                    logs.add(log);
                }
            }
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    private static DynamicObject newLog(FreezeVO freezeVO, DynamicObject bill, String opRange) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(FREEZE_LOG);
        log.set("billstatus", "A");
        log.set("creator", String.valueOf(RequestContext.get().getCurrUserId()));
        log.set("optime", new Date());
        log.set("billtype", freezeVO.getBillEntity());
        log.set("billno", bill.getString("billno"));
        log.set("org", freezeVO.getOrgId());
        log.set("billid", String.valueOf(bill.getLong("id")));
        log.set("businessop", freezeVO.getFreezeState());
        log.set("oprange", opRange);
        log.set("freezereason", freezeVO.getFreezeMsg());
        log.set("optype", freezeVO.getOpType());
        return log;
    }

    private static String stateName(String state) {
        for (FreezeStateEnum value : FreezeStateEnum.values()) {
            if (value.getValue().equals(state)) {
                return value.getName();
            }
        }
        return state;
    }
}
