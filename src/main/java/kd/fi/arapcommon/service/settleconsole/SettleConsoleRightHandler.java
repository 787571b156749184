/*
 * The right side of the settle console: the main and assisting bill grids of the current tab's settle relation.
 * cacheEntityNum puts the relation ("payclearing" and "recclearing" tabs stand for the two clearing relations) and its
 * main and assisting entities in the page cache. resetFilter builds the query condition from the settle org, the
 * counterparty type and the tree node (a counterparty id, or the root for all); fillGridValue lists the settleable bills
 * of each side (in the statuses SettleExtDataLoader gives a scheme settlement) with an open amount under it, one row per
 * bill, or per entry row when the page shows entries, each row's id being its bill's id as the settle helpers read it.
 * setCountValue gives each side's bill count and open amount for the node. settle checks the selected rows (both sides
 * chosen, one currency unless multi-currency settlement, the settle date not before the earliest one) and, after the
 * user's settle confirmation (OperationConfirmHelper's ap_operationconfirm, skipped once the user chose not to see it
 * again), settles them through the relation's manual settle service; asyncSettleTask hands the whole grids to the
 * module's SettleTask as a background job. clearing pushes the selected main bills of a clearing tab into liquidation
 * bills and saves, submits and audits them. billCheck compares the rows' open amounts with the stored settleable bills.
 */
package kd.fi.arapcommon.service.settleconsole;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.task.SettleTask;

public class SettleConsoleRightHandler {

    /** Per bill entity: counterparty type field, counterparty field, entry, open amount field, amount field. */
    private static final Map<String, String[]> BILL_FIELDS = new HashMap<>(8);

    static {
        BILL_FIELDS.put("ap_finapbill", new String[]{"asstacttype", "asstact", "detailentry", "unsettleamt", "e_pricetaxtotal"});
        BILL_FIELDS.put("ar_finarbill", new String[]{"asstacttype", "asstact", "entry", "e_unsettleamt", "e_recamount"});
        BILL_FIELDS.put("cas_paybill", new String[]{"payeetype", "payee", "entry", "e_unsettledamt", "e_payableamt"});
        BILL_FIELDS.put("cas_recbill", new String[]{"payertype", "payer", "entry", "e_unsettledamt", "e_receivableamt"});
    }

    private final IFormView view;
    private final SettleConsoleBasePlugin plugin;
    private final String entityName;
    private final String initEntityName;

    public SettleConsoleRightHandler(IFormView view, SettleConsoleBasePlugin plugin, String entityName, String initEntityName) {
        this.view = view;
        this.plugin = plugin;
        this.entityName = entityName;
        this.initEntityName = initEntityName;
    }

    /** The settle and full-settle buttons go to the plug-in's click, as its other buttons do. */
    public void addListeners() {
        Button settle = view.getControl("settle");
        settle.addClickListener(plugin);
        Button fullSettle = view.getControl("fullsettle");
        fullSettle.addClickListener(plugin);
    }

    /** The settle relation of the current tab and its main and assisting bill entities, into the page cache. */
    public void cacheEntityNum() {
        String relation = getSettleRelation();
        List<String> entities = SettleRelationEnum.getEntityByRelation(relation);
        view.getPageCache().put("settleRelation", relation);
        if (entities.size() == 2) {
            view.getPageCache().put("mainEntity", entities.get(0));
            view.getPageCache().put("asstEntity", entities.get(1));
        }
    }

    String getSettleRelation() {
        Tab tab = view.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if ("payclearing".equals(currentTab)) {
            return SettleRelationEnum.PAYCLEARINGSETTLE.getValue();
        }
        if ("recclearing".equals(currentTab)) {
            return SettleRelationEnum.RECCLEARINGSETTLE.getValue();
        }
        return currentTab;
    }

    private boolean isClearing() {
        String relation = getSettleRelation();
        return SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(relation) || SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(relation);
    }

    /** The query condition of the grids: org, counterparty type and the clicked node's counterparty. */
    public void resetFilter() {
        JSONObject filter = new JSONObject();
        DynamicObject org = (DynamicObject) view.getModel().getValue("settleorg");
        filter.put("org", org == null ? null : org.getPkValue());
        filter.put("asstacttype", view.getModel().getValue("asstactype"));
        String node = view.getPageCache().get("node");
        filter.put("asstact", node == null || SettleConsoleLeftTreeHandler.ROOT_ID.equals(node) ? null : Long.valueOf(node));
        view.getPageCache().put("filter", filter.toJSONString());
    }

    /** The query label: the condition as the form now stands, then the grids and, when shown, the counts. */
    public void query() {
        resetFilter();
        fillGridValue();
        if (Boolean.TRUE.equals(view.getModel().getValue("isshowbalance"))) {
            setCountValue();
        }
    }

    public void fillGridValue() {
        String mainEntity = view.getPageCache().get("mainEntity");
        String asstEntity = view.getPageCache().get("asstEntity");
        if (view.getPageCache().get("filter") == null) {
            resetFilter();
        }
        fillGrid("mainbill", "", mainEntity);
        view.getModel().deleteEntryData("asstbill");
        if (!isClearing()) {
            fillGrid("asstbill", "asst_", asstEntity);
        }
    }

    private void fillGrid(String grid, String prefix, String entity) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        model.deleteEntryData(grid);
        if (!BILL_FIELDS.containsKey(entity)) {
            return;
        }
        String[] f = BILL_FIELDS.get(entity);
        boolean byEntry = "entry".equals(model.getValue("pagedisplay"));
        TableValueSetter vs = new TableValueSetter();
        for (String field : new String[]{"id", "billno", "bizdate", "billtype", "asstacttype", "asstactname", "currency",
                "exchangerate", "pricetaxtotal", "entryid", "unsettleamt", "cursettleamt"}) {
            vs.addField("id".equals(field) || prefix.isEmpty() ? field : prefix + ("pricetaxtotal".equals(field) ? "amount" : field));
        }
        if (!prefix.isEmpty()) {
            vs.addField("asst_id");
        }
        DynamicObject[] bills = loadOpenBills(entity, readFilter());
        Map<Long, String> names = counterpartyNames(bills, f);
        for (DynamicObject bill : bills) {
            BigDecimal billOpen = BigDecimal.ZERO;
            BigDecimal billAmount = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection(f[2])) {
                BigDecimal open = nvl(row.getBigDecimal(f[3]));
                BigDecimal amount = nvl(row.getBigDecimal(f[4]));
                if (byEntry && open.signum() != 0) {
                    addRow(vs, prefix, bill, f, names, row.getPkValue(), amount, open);
                }
                billOpen = billOpen.add(open);
                billAmount = billAmount.add(amount);
            }
            if (!byEntry) {
                addRow(vs, prefix, bill, f, names, 0L, billAmount, billOpen);
            }
        }
        model.beginInit();
        model.batchCreateNewEntryRow(grid, vs);
        model.endInit();
        view.updateView(grid);
    }

    private static void addRow(TableValueSetter vs, String prefix, DynamicObject bill, String[] f, Map<Long, String> names,
                               Object entryId, BigDecimal amount, BigDecimal open) {
        long act = accountId(bill.get(f[1]));
        DynamicObject currency = bill.getDynamicObject("currency");
        Object rate = bill.getDynamicObjectType().getProperty("exchangerate") != null ? bill.get("exchangerate") : bill.get("exchangeRate");
        List<Object> values = new ArrayList<>(13);
        values.add(bill.getPkValue());
        values.add(bill.getString("billno"));
        values.add(bill.getDate("bizdate"));
        values.add(bill.getDynamicObjectType().getName());
        values.add(bill.getString(f[0]));
        values.add(names.get(act));
        values.add(currency == null ? null : currency.getPkValue());
        values.add(rate);
        values.add(amount);
        values.add(entryId);
        values.add(open);
        values.add(open);
        if (!prefix.isEmpty()) {
            values.add(bill.getPkValue());
        }
        vs.addRow(values.toArray());
    }

    private JSONObject readFilter() {
        String filter = view.getPageCache().get("filter");
        return filter == null ? new JSONObject() : JSONObject.parseObject(filter);
    }

    /** The settleable bills of the entity under the condition with an open amount on some row. */
    static DynamicObject[] loadOpenBills(String entity, JSONObject filter) {
        String[] f = BILL_FIELDS.get(entity);
        if (f == null || filter.get("org") == null) {
            return new DynamicObject[0];
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", filter.getLong("org")));
        filters.add(SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys(entity));
        if (filter.getString("asstacttype") != null) {
            filters.add(new QFilter(f[0], "=", filter.getString("asstacttype")));
        }
        if (filter.get("asstact") != null) {
            filters.add(new QFilter(f[1], "=", filter.getLong("asstact")));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, selectFields(entity), filters.toArray(new QFilter[0]), "billno");
        List<DynamicObject> open = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(f[2])) {
                if (nvl(row.getBigDecimal(f[3])).signum() != 0) {
                    open.add(bill);
                    break;
                }
            }
        }
        return open.toArray(new DynamicObject[0]);
    }

    /** The header and entry fields the grids and the open amounts read. */
    private static String selectFields(String entity) {
        String[] f = BILL_FIELDS.get(entity);
        String rate = EntityMetadataCache.getDataEntityType(entity).getProperty("exchangerate") != null ? "exchangerate" : "exchangeRate";
        return "id,billno,bizdate,currency," + rate + "," + f[0] + "," + f[1] + "," + f[2] + "." + f[3] + "," + f[2] + "." + f[4];
    }

    /** The open amount of each bill, summed over its rows. */
    static BigDecimal openAmount(String entity, DynamicObject bill) {
        String[] f = BILL_FIELDS.get(entity);
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection(f[2])) {
            sum = sum.add(nvl(row.getBigDecimal(f[3])));
        }
        return sum;
    }

    /** The counterparty id of a bill (its reference, or the id it holds). */
    static long accountId(Object act) {
        if (act instanceof DynamicObject) {
            return ((DynamicObject) act).getLong("id");
        }
        return act == null ? 0L : Long.parseLong(act.toString());
    }

    static String[] billFields(String entity) {
        return BILL_FIELDS.get(entity);
    }

    static String accountField(String entity) {
        String[] f = BILL_FIELDS.get(entity);
        return f == null ? null : f[1];
    }

    /** Counterparty names from the counterparty type's base data. */
    static Map<Long, String> counterpartyNames(DynamicObject[] bills, String[] f) {
        Map<Long, String> names = new HashMap<>(bills.length);
        Map<String, Set<Long>> idsByType = new HashMap<>(2);
        for (DynamicObject bill : bills) {
            String type = bill.getString(f[0]);
            if (type != null && !type.isEmpty()) {
                idsByType.computeIfAbsent(type, k -> new HashSet<>()).add(accountId(bill.get(f[1])));
            }
        }
        for (Map.Entry<String, Set<Long>> e : idsByType.entrySet()) {
            for (DynamicObject act : BusinessDataServiceHelper.load(e.getKey(), "id,name", new QFilter[]{new QFilter("id", "in", e.getValue())})) {
                names.put(act.getLong("id"), act.getString("name"));
            }
        }
        return names;
    }

    /** Each side's bill count and open amount under the node. */
    public void setCountValue() {
        JSONObject filter = readFilter();
        DynamicObject org = (DynamicObject) view.getModel().getValue("settleorg");
        filter.put("org", org == null ? null : org.getPkValue());
        filter.put("asstacttype", view.getModel().getValue("asstactype"));
        String node = view.getPageCache().get("node");
        filter.put("asstact", node == null || SettleConsoleLeftTreeHandler.ROOT_ID.equals(node) ? null : Long.valueOf(node));
        String[] sides = {"main", "asst"};
        String[] entities = {view.getPageCache().get("mainEntity"), view.getPageCache().get("asstEntity")};
        for (int i = 0; i < 2; i++) {
            DynamicObject[] bills = loadOpenBills(entities[i], filter);
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject bill : bills) {
                sum = sum.add(openAmount(entities[i], bill));
            }
            view.getModel().setValue(sides[i] + "count", bills.length);
            view.getModel().setValue(sides[i] + "amount", sum);
        }
    }

    /** A current settle amount may not pass the row's open amount nor turn its sign; else the open amount is put back. */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (!"cursettleamt".equals(name) && !"asst_cursettleamt".equals(name)) {
            return;
        }
        ChangeData change = e.getChangeSet()[0];
        int row = change.getRowIndex();
        BigDecimal open = nvl((BigDecimal) view.getModel().getValue("cursettleamt".equals(name) ? "unsettleamt" : "asst_unsettleamt", row));
        BigDecimal value = nvl((BigDecimal) change.getNewValue());
        if (value.signum() * open.signum() < 0 || value.abs().compareTo(open.abs()) > 0) {
            view.showTipNotification(ResManager.loadKDString("本次结算金额不能超过未结算金额。", "SettleConsoleRightHandler_0", "fi-arapcommon", new Object[0]));
            view.getModel().setValue(name, open, row);
        }
    }

    /** Both sides chosen (the main side alone for a clearing tab), one currency unless multi-currency settlement, a valid settle date. */
    public boolean checkBeforeSettle() {
        List<DynamicObject> mainRows = selectedRows("mainbill");
        List<DynamicObject> asstRows = selectedRows("asstbill");
        if (mainRows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择主方单据。", "SettleConsoleRightHandler_1", "fi-arapcommon", new Object[0]));
            return false;
        }
        if (isClearing()) {
            return true;
        }
        if (asstRows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择辅方单据。", "SettleConsoleRightHandler_2", "fi-arapcommon", new Object[0]));
            return false;
        }
        if (!Boolean.TRUE.equals(view.getModel().getValue("isdiffcurrency"))) {
            Set<Object> currencies = new HashSet<>(2);
            for (DynamicObject row : mainRows) {
                currencies.add(pk(row.get("currency")));
            }
            for (DynamicObject row : asstRows) {
                currencies.add(pk(row.get("asst_currency")));
            }
            if (currencies.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("所选单据的币别不一致，请勾选多币种结算。", "SettleConsoleRightHandler_3", "fi-arapcommon", new Object[0]));
                return false;
            }
        }
        Date settleDate = (Date) view.getModel().getValue("settledate");
        Date minDate = (Date) view.<kd.bos.form.field.DateTimeEdit>getControl("settledate").getStates().get("minDate");
        if (settleDate != null && minDate != null && settleDate.before(minDate)) {
            view.showTipNotification(ResManager.loadKDString("结算日期不能早于当前期间。", "SettleConsoleRightHandler_4", "fi-arapcommon", new Object[0]));
            return false;
        }
        return true;
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private List<DynamicObject> selectedRows(String grid) {
        EntryGrid entryGrid = view.getControl(grid);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(grid);
        List<DynamicObject> selected = new ArrayList<>();
        for (int index : entryGrid.getSelectRows()) {
            if (index >= 0 && index < rows.size()) {
                selected.add(rows.get(index));
            }
        }
        return selected;
    }

    /** Settles the selected rows after the user's confirmation; true when they were settled now. */
    public boolean settle() {
        if (!checkBeforeSettle()) {
            return false;
        }
        long userId = RequestContext.get().getCurrUserId();
        if (!"1".equals(UserConfigServiceHelper.getSetting(userId, getNextHideKey()))) {
            String title = ResManager.loadKDString("确认结算所选单据？", "SettleConsoleRightHandler_11", "fi-arapcommon", new Object[0]);
            new OperationConfirmHelper(view, plugin).openOperationConfirm(title, new ArrayList<>(1), true);
            return false;
        }
        return doSettle();
    }

    private String getNextHideKey() {
        return plugin.isAr() ? "ar_manualSettleNextHide" : "ap_manualSettleNextHide";
    }

    private boolean doSettle() {
        DynamicObjectCollection mainRows = new DynamicObjectCollection(view.getModel().getEntryEntity("mainbill").getDynamicObjectType(), null);
        mainRows.addAll(selectedRows("mainbill"));
        DynamicObjectCollection asstRows = new DynamicObjectCollection(view.getModel().getEntryEntity("asstbill").getDynamicObjectType(), null);
        asstRows.addAll(selectedRows("asstbill"));
        Date createTime = new Date(System.currentTimeMillis() - 1000);
        try {
            CommonSettleServiceHelper.executeSettle(getSettleParam(), mainRows, asstRows);
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
            return false;
        }
        Set<Long> billIds = new LinkedHashSet<>(CommonSettleServiceHelper.getDynamicObjectIdSet(mainRows));
        billIds.addAll(CommonSettleServiceHelper.getDynamicObjectIdSet(asstRows));
        Set<Long> settleSeqs = CommonSettleServiceHelper.getSettleSeqs(billIds, createTime);
        if (!settleSeqs.isEmpty()) {
            view.getPageCache().put("settleseq", SerializationUtils.toJsonString(settleSeqs));
        }
        view.setVisible(Boolean.TRUE, "viewcurrent");
        view.showSuccessNotification(ResManager.loadKDString("结算成功。", "SettleConsoleRightHandler_5", "fi-arapcommon", new Object[0]));
        fillGridValue();
        if (Boolean.TRUE.equals(view.getModel().getValue("isshowbalance"))) {
            setCountValue();
        }
        return true;
    }

    /** The settle parameters as CommonSettleServiceHelper.executeSettle and SettleTask read them. */
    private Map<String, Object> getSettleParam() {
        Map<String, Object> param = new HashMap<>(16);
        DynamicObject org = (DynamicObject) view.getModel().getValue("settleorg");
        long orgId = org.getLong("id");
        Date settleDate = (Date) view.getModel().getValue("settledate");
        param.put("settleDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(settleDate == null ? new Date() : settleDate));
        param.put("orgId", orgId);
        param.put("isTotalDisplay", !"entry".equals(view.getModel().getValue("pagedisplay")));
        param.put("settleEntry", SystemParameterHelper.isPlanSettle(orgId, plugin.isAr()) ? 2 : 1);
        param.put("isdiffcurrency", Boolean.TRUE.equals(view.getModel().getValue("isdiffcurrency")));
        for (String dim : new String[]{"onlybyrecdim", "prioritybyrecdim", "onlybypaydim", "prioritybypaydim"}) {
            param.put(dim, Boolean.TRUE.equals(view.getModel().getValue(dim)));
        }
        param.put("settleRelation", getSettleRelation());
        param.put("mainEntity", view.getPageCache().get("mainEntity"));
        param.put("asstEntity", view.getPageCache().get("asstEntity"));
        return param;
    }

    /** Full settle of the queried grids as a background job of SettleTask, which this page waits for until its progress form is closed. */
    public void asyncSettleTask() {
        String jobId = "settle" + System.nanoTime(); // no hyphen: the close callback "taskCloseBack-<jobId>" is split at hyphens
        Map<String, Object> params = getSettleParam();
        params.put("jobId", jobId);
        params.put("pageId", view.getPageId());
        view.getMainView().getPageCache().put(jobId, "true");
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setCaption(ResManager.loadKDString("全量结算", "SettleConsoleRightHandler_6", "fi-arapcommon", new Object[0]));
        jobFormInfo.getJobInfo().setAppId(plugin.isAr() ? "ar" : "ap");
        jobFormInfo.getJobInfo().setName(jobFormInfo.getCaption());
        jobFormInfo.getJobInfo().setTaskClassname(SettleTask.class.getName());
        jobFormInfo.getJobInfo().setParams(params);
        jobFormInfo.setCloseCallBack(new CloseCallBack(plugin, "taskCloseBack-" + jobId));
        JobForm.dispatch(jobFormInfo, view);
    }

    /** Clears the selected main bills of a clearing tab: pushed into liquidation bills, saved, submitted and audited. */
    public boolean clearing() {
        if (!checkBeforeSettle()) {
            return false;
        }
        String mainEntity = view.getPageCache().get("mainEntity");
        String liquidation = view.getPageCache().get("asstEntity");
        List<Long> mainIds = new ArrayList<>(CommonSettleServiceHelper.getDynamicObjectIdSet(toCollection(selectedRows("mainbill"))));
        Map<String, String> customParam = new HashMap<>(1);
        customParam.put("orgId", String.valueOf(((DynamicObject) view.getModel().getValue("settleorg")).getPkValue()));
        Map<String, Object> pushed = BOTPHelper.push4Result(mainEntity, liquidation, null, mainIds, customParam);
        @SuppressWarnings("unchecked")
        List<DynamicObject> bills = (List<DynamicObject>) pushed.get("trgBills");
        if (bills == null || bills.isEmpty()) {
            Object convert = pushed.get("convertResult");
            view.showErrorNotification(convert == null ? ResManager.loadKDString("未生成清理单。", "SettleConsoleRightHandler_7", "fi-arapcommon", new Object[0])
                    : BOTPHelper.getConvertReport((kd.bos.entity.botp.runtime.ConvertOperationResult) convert));
            return false;
        }
        OperateOption option = OperateOption.create();
        OperationResult result = OperationServiceHelper.executeOperate("save", liquidation, bills.toArray(new DynamicObject[0]), option);
        for (String op : new String[]{"submit", "audit"}) {
            if (!result.isSuccess() || result.getSuccessPkIds().isEmpty()) {
                break;
            }
            result = OperationServiceHelper.executeOperate(op, liquidation, result.getSuccessPkIds().toArray(new Object[0]), option);
        }
        if (!result.isSuccess()) {
            view.showErrorNotification(result.getMessage());
            return false;
        }
        view.showSuccessNotification(ResManager.loadKDString("清账成功。", "SettleConsoleRightHandler_8", "fi-arapcommon", new Object[0]));
        fillGridValue();
        return true;
    }

    private DynamicObjectCollection toCollection(List<DynamicObject> rows) {
        DynamicObjectCollection c = new DynamicObjectCollection(view.getModel().getEntryEntity("mainbill").getDynamicObjectType(), null);
        c.addAll(rows);
        return c;
    }

    /** The selected rows (all rows when none is selected) against the stored settleable bills: changed or gone ones are named. */
    public void billCheck() {
        List<String> changed = new ArrayList<>();
        String[][] sides = {{"mainbill", "", view.getPageCache().get("mainEntity")}, {"asstbill", "asst_", view.getPageCache().get("asstEntity")}};
        for (String[] side : sides) {
            List<DynamicObject> rows = selectedRows(side[0]);
            if (rows.isEmpty()) {
                rows = view.getModel().getEntryEntity(side[0]);
            }
            if (rows.isEmpty() || !BILL_FIELDS.containsKey(side[2])) {
                continue;
            }
            Map<Object, BigDecimal> gridOpen = new LinkedHashMap<>();
            Map<Object, String> billNos = new HashMap<>();
            for (DynamicObject row : rows) {
                gridOpen.merge(row.get("id"), nvl(row.getBigDecimal(side[1] + "unsettleamt")), BigDecimal::add);
                billNos.put(row.get("id"), row.getString(side[1] + "billno"));
            }
            Map<Object, DynamicObject> stored = new HashMap<>();
            for (DynamicObject bill : BusinessDataServiceHelper.load(side[2], selectFields(side[2]), new QFilter[]{new QFilter("id", "in", gridOpen.keySet()), SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys(side[2])})) {
                stored.put(bill.getPkValue(), bill);
            }
            boolean byEntry = "entry".equals(view.getModel().getValue("pagedisplay"));
            for (Map.Entry<Object, BigDecimal> e : gridOpen.entrySet()) {
                DynamicObject bill = stored.get(e.getKey());
                if (bill == null || !byEntry && openAmount(side[2], bill).compareTo(e.getValue()) != 0) {
                    changed.add(billNos.get(e.getKey()));
                }
            }
        }
        if (changed.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("单据检查通过。", "SettleConsoleRightHandler_9", "fi-arapcommon", new Object[0]));
        } else {
            view.showErrorNotification(String.format(ResManager.loadKDString("以下单据已变更，请重新查询：%s", "SettleConsoleRightHandler_10", "fi-arapcommon", new Object[0]), String.join(", ", changed)));
        }
    }

    /**
     * The settle confirmation closed (cancelled, it returns nothing): its "don't show again" choice is kept for the user, as
     * the manual settle screen keeps it, and the confirmed settle runs; true when they were settled now.
     */
    public boolean closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (!"operationConfirm".equals(closedCallBackEvent.getActionId()) || !(closedCallBackEvent.getReturnData() instanceof Map)) {
            return false;
        }
        Map<?, ?> returnData = (Map<?, ?>) closedCallBackEvent.getReturnData();
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), getNextHideKey(), Boolean.TRUE.equals(returnData.get("nexthide")) ? "1" : "0");
        return checkBeforeSettle() && doSettle();
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
