/*
 * Drives a receivable or payable settlement and clearing console form, with subclasses supplying
 * the business, init and settle-record entity names. The settlement org is the key input: it is
 * defaulted on new data and limited in its picker to authorized orgs that have finished
 * initialization. Once set, it fills the standard currency, the page cache key "org" and the
 * earliest settle date, then reloads the view. Grid and tree work is delegated to lazily created
 * left-tree and right handlers that share this view and plugin. The page cache carries state
 * between events through the keys "org", "node", "settleModeFlag", "pendingDimField" and
 * "ignorePageDisplayChange". Confirm dialogs finish their work later in confirmCallBack, keyed by
 * callback id.
 */
package kd.fi.arapcommon.service.settleconsole;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.helper.ArApLicenseServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;

/**
 * 应收/应付结算台&清账台表单插件基类
 */
public abstract class SettleConsoleBasePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, TabSelectListener {


    /**
     * Tree handler, built on first use by getLeftTreeHandler and then reused for the life of the
     * plugin; it stays null until a refresh or search needs it.
     */
    private SettleConsoleLeftTreeHandler leftHandler;

    /**
     * Handler for settling, clearing, querying and filling the grids, built on first use by
     * getRightHandler; initialize already calls it, so it exists before any user event.
     */
    private SettleConsoleRightHandler rightHandler;

    @Override
    public void initialize() {
        super.initialize();

        OrgEdit orgCtrl = this.getControl("settleorg");
        // The filter is rebuilt each time the org picker opens, so it always reflects the current
        // authorization and initialization state rather than the state when the form loaded.
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            //有权限且已结束初始化的结算组织
            List<Long> orgIdList = this.getOrgIdList();
            //过滤
            QFilter qFilter = new QFilter("id", "in", orgIdList);
            List<QFilter> filters = new ArrayList<>();
            filters.add(qFilter);
            // The id filter is appended to the list's existing filters rather than replacing them.
            showParameter.getListFilterParameter().getQFilters().addAll(filters);
        });

        //树
        TreeView treeView = this.getControl("treeview");
        // The tree, search box and tab are null-checked so a form without them still initializes;
        // the label, buttons and grids further down are dereferenced unchecked and must exist on
        // the form.
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
        //快速查询
        Search search = this.getControl("search");
        if (search != null) {
            search.addEnterListener(this);
        }

        //tab标签切换
        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        // Lets the right handler register its own listeners, which also creates the handler at
        // this point.
        this.getRightHandler().addListeners();

        Label label = this.getControl("query");
        // The label is routed into click(), where its lowercased key "query" runs the right
        // handler's query.
        label.addClickListener(this);

        //工具栏按钮
        addItemClickListeners("toolbarap");

        // Every button below is dispatched by click() on its lowercased control key.
        Button btn_check = this.getControl("checkverifybill");
        btn_check.addClickListener(this);
        Button btn_findbill = this.getControl("findbill");
        btn_findbill.addClickListener(this);
        Button btn_viewCurrent = this.getControl("viewcurrent");
        btn_viewCurrent.addClickListener(this);
        Button btn_viewHistory = this.getControl("viewhistory");
        btn_viewHistory.addClickListener(this);
        Button btn_refresh = this.getControl("refresh");
        btn_refresh.addClickListener(this);
        Button btn_clearing = this.getControl("clearing");
        btn_clearing.addClickListener(this);
        Button btn_resettle = this.getControl("resettle");
        btn_resettle.addClickListener(this);

        EntryGrid apGrid = this.getControl("mainbill");
        EntryGrid payGrid = this.getControl("asstbill");
        // Only the billno column of the main grid opens a bill; hyperlinks raised by any other
        // column are ignored.
        apGrid.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                if (!"billno".equals(evt.getFieldName())) {
                    return;
                }
                //打开单据
                billHyperClick(evt.getFieldName(), evt.getRowIndex());
            }
        });
        // The assistant grid uses its own prefixed column name asst_billno for the same behaviour.
        payGrid.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                if (!"asst_billno".equals(evt.getFieldName())) {
                    return;
                }
                //打开单据
                billHyperClick(evt.getFieldName(), evt.getRowIndex());
            }
        });
    }

    //许可校验
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The license is checked only when the form is opened under app id "dhc"; under any other
        // app id the form opens without this check.
        String appId = e.getFormShowParameter().getAppId();
        if ("dhc".equalsIgnoreCase(appId)) {
            String formId = e.getFormShowParameter().getFormId();
            String entityName = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            // The license app id depends on isAr, so receivable and payable consoles are checked
            // against different apps.
            String mainAppId = isAr() ? "/BBRH+122=39" : "+HKZHSKFXOX";
            LicenseCheckResult checkResult = ArApLicenseServiceHelper.check(mainAppId, entityName);
            // Without a license the open is cancelled, and the check result supplies both the
            // message and the form to show instead.
            if (!checkResult.getHasLicense()) {
                e.setCancel(true);
                e.setCancelMessage(checkResult.getMsg());
                e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
            }
        }
    }

    /**
     * operationKey is the clicked field name: "billno" picks the main grid's columns (mainbill,
     * id, billtype, cache key mainEntity), and any other value picks the asst-prefixed ones; e.g.
     * asst_billno on row 3 opens the asst_id of row 3 of asstbill.
     */
    private void billHyperClick(String operationKey, int index) {
        String entryEntity = "billno".equals(operationKey) ? "mainbill" : "asstbill";
        String formId = "billno".equals(operationKey) ? "mainEntity" : "asstEntity";
        String idEntity = "billno".equals(operationKey) ? "id" : "asst_id";
        String billtype = "billno".equals(operationKey) ? "billtype" : "asst_billtype";
        BillShowParameter param = new BillShowParameter();
        param.setPkId(getModel().getEntryEntity(entryEntity).get(index).get(idEntity));
        param.setStatus(OperationStatus.VIEW);
        // The bill opens read-only in a new main tab.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String billTypeEntity = getModel().getEntryEntity(entryEntity).get(index).getString(billtype);
        // Paid and received bills are opened under their own bill type as form id; every other row
        // opens with the form id cached under mainEntity or asstEntity.
        if ("ap_paidbill".equals(billTypeEntity) || "ar_receivedbill".equals(billTypeEntity)) {
            param.setFormId(getModel().getEntryEntity(entryEntity).get(index).getString(billtype));
        } else {
            param.setFormId(getPageCache().get(formId));
        }
        this.getView().showForm(param);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The org is defaulted first because the guarded steps below dereference it; when no
        // authorized initialized org exists they are skipped and the form stays empty.
        this.setOrgValue();
        if (!this.validateOrgIsInitNull()) {
            this.setStandardCurrenyValue();
            this.setPageCacheAndButton();
            this.loadView();
        }
        // Clearing is hidden unconditionally here; refreshClearingTab shows it again only on the
        // clearing tabs.
        getView().setVisible(Boolean.FALSE, "clearing");
    }

    //校验结算组织是否为空
    private boolean validateOrgIsInitNull() {
        // Returns true when no org is selected; most actions negate it to run only once an org is
        // chosen.
        DynamicObject org = (DynamicObject) getModel().getValue("settleorg");
        return org == null;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The shortcut and the earliest settle date are re-applied every time data is bound.
        this.setShortCuts();
        lockSettleDate();
        //是否显示总额
        boolean isShowBalance = (boolean) getModel().getValue("isshowbalance");
        // The balance panel is hidden when totals are switched off; the isshowbalance branch of
        // propertyChanged reverses this.
        if (!isShowBalance) {
            getView().setVisible(Boolean.FALSE, "flexpanelap");
        }
        //根据当前页签设置维度结算复选框的可见状态
        refreshDimCheckboxView();
    }

    private void setShortCuts() {
        // The client expects an array wrapping an array of key items; this registers a single
        // key-up item for ctrl+alt+r, which comes back through customEvent as "shortCuts".
        JSONArray arrayItem = new JSONArray();
        //注册快捷键
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "ctrl+alt+r");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            switch (key) {
                // Key codes 17, 18 and 82 are Ctrl, Alt and R, matching the shortcut registered in
                // setShortCuts.
                case "[17,18,82]":
                    long userId = RequestContext.get().getCurrUserId();
                    String cacheKey = isAr() ? "ar_manualSettleNextHide" : "ap_manualSettleNextHide";
                    // Writing "0" to the per-user AR or AP manualSettleNextHide setting restores
                    // the settle confirmation, and the notification reports whether the write
                    // succeeded.
                    boolean manualSettleNextHideRes = UserConfigServiceHelper.setSetting(userId, cacheKey, "0");
                    if (manualSettleNextHideRes) {
                        getView().showSuccessNotification(ResManager.loadKDString("“结算操作确认”恢复成功。", "SettleConsoleBasePlugin_0", "fi-arapcommon", new Object[0]));
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("“结算操作确认”恢复失败。", "SettleConsoleBasePlugin_1", "fi-arapcommon", new Object[0]));
                    }
                default:
                    break;
            }
        }
    }

    protected boolean isAr() {
        // True only when the subclass's init entity is ar_init; any other init entity is treated
        // as payable throughout.
        return "ar_init".equals(this.getInitEntityName());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar items do nothing except warn while no settlement org is selected.
        if (this.validateOrgIsInitNull()) {
            this.getView().showTipNotification(ResManager.loadKDString("“结算组织”不能为空。", "SettleConsoleBasePlugin_2", "fi-arapcommon", new Object[0]));
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case "settle":
                // Records the running mode in the page cache before settling; asyncSettle writes
                // asyncSettleTask under the same key.
                getPageCache().put("settleModeFlag", "settle");
                //结算
                boolean settle = getRightHandler().settle();
                // The view is reloaded only when the handler reports a successful settle.
                if (settle) {
                    refreshView();
                }
                break;
            //全量结算
            case "fullsettle":
                // Full settle does not run here; it runs in confirmCallBack under callback id
                // "fullsettle" once the user confirms.
                getView().showConfirm(ResManager.loadKDString("全量结算会对查询出来的所有主辅方数据进行结算处理，请确认是否执行？", "SettleConsoleBasePlugin_4", "fi-arapcommon", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("fullsettle", this));
                getView().setVisible(Boolean.TRUE, "viewcurrent");
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        if (this.validateOrgIsInitNull()) {
            this.getView().showTipNotification(ResManager.loadKDString("“结算组织”不能为空。", "SettleConsoleBasePlugin_2", "fi-arapcommon", new Object[0]));
            return;
        }
        Control c = (Control) evt.getSource();
        // The key is lowercased, so matching against the case labels ignores the case of the
        // control key.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "settle":
                getPageCache().put("settleModeFlag", "settle");
                //结算
                boolean settle = getRightHandler().settle();
                if (settle) {
                    refreshView();
                }
                break;
            //全量结算
            case "fullsettle":
                getView().showConfirm(ResManager.loadKDString("全量结算会对查询出来的所有主辅方数据进行结算处理，请确认是否执行？", "SettleConsoleBasePlugin_4", "fi-arapcommon", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("fullsettle", this));
                getView().setVisible(Boolean.TRUE, "viewcurrent");
                break;
            //清账
            case "clearing":
                // As with settle, the view reloads only when clearing reports success.
                boolean clearing = getRightHandler().clearing();
                if (clearing) {
                    refreshView();
                }
                break;
            case "query":
                getRightHandler().query();
                break;
            case "checkverifybill":
                getRightHandler().billCheck();
                break;
            case "findbill":
                getRightHandler().billCheck();
                break;
            case "refresh":
                refreshView();
                break;
            case "viewcurrent":
                //查看本次结算记录
                ListShowParameter listShowParameter = CommonSettleServiceHelper.getViewCurrentSettleRecordParam(getSettleRecordEntity(), getPageCache().get("org"), getPageCache().get("settleseq"));
                if (listShowParameter != null) {
                    getView().showForm(listShowParameter);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("本次结算未生成结算记录。", "SettleConsoleBasePlugin_3", "fi-arapcommon", new Object[0]));
                }
                break;
            case "viewhistory":
                //查看历史结算记录
                listShowParameter = CommonSettleServiceHelper.getViewHistorySettleRecordParam(getSettleRecordEntity(), getPageCache().get("org"));
                getView().showForm(listShowParameter);
                break;
            case "resettle":
                //打开重结算页面
                openReSettlePage();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Every row of both grids is selected before the asynchronous settle, so full settle
        // covers all queried main and assistant rows.
        if ("fullsettle".equals(callBackId) && result == MessageBoxResult.Yes) {
            //异步任务处理全量结算
            selectAll("mainbill");
            selectAll("asstbill");
            this.asyncSettle();
        } else if ("dimSettleToEntry".equals(callBackId) && result == MessageBoxResult.Yes) {
            // The field stored before the confirm is read and removed at once, so a later callback
            // cannot reuse a stale value.
            String fieldName = getPageCache().get("pendingDimField");
            getPageCache().remove("pendingDimField");

            // 切换到分录显示
            getModel().setValue("pagedisplay", "entry");

            // 确定实际需要设置为true的字段（应收/应付）和需要设置为false的字段
            String onlyKey, priorityKey;
            // The field decides whether the receipt or payment pair is involved; e.g.
            // prioritybypaydim gives onlyKey onlybypaydim, and the one to clear is onlybypaydim.
            if ("onlybyrecdim".equals(fieldName) || "prioritybyrecdim".equals(fieldName)) {
                onlyKey = "onlybyrecdim";
                priorityKey = "prioritybyrecdim";
            } else {
                onlyKey = "onlybypaydim";
                priorityKey = "prioritybypaydim";
            }

            // 确定要设置为false的字段
            String otherKey = onlyKey.equals(fieldName) ? priorityKey : onlyKey;

            // 批量修改复选框值
            getModel().beginInit();
            // Both values are set between beginInit and endInit so the model does not raise
            // property-change events for them, which would re-enter the checkbox branches of
            // propertyChanged; the views are therefore refreshed by hand below.
            getModel().setValue(otherKey, Boolean.FALSE);
            getModel().setValue(fieldName, Boolean.TRUE);
            getModel().endInit();

            // 更新视图
            getView().updateView(otherKey);
            getView().updateView(fieldName);
        } else if ("pageDisplayToTotal".equals(callBackId) && result == MessageBoxResult.Yes) {
            // The display switch to "total" was rolled back in propertyChanged, so both dimension
            // boxes are cleared silently here and the switch is then applied again.
            getModel().beginInit();
            // 取消维度结算复选框的勾选
            if (isAr()) {
                getModel().setValue("onlybyrecdim", Boolean.FALSE);
                getModel().setValue("prioritybyrecdim", Boolean.FALSE);
            } else {
                getModel().setValue("onlybypaydim", Boolean.FALSE);
                getModel().setValue("prioritybypaydim", Boolean.FALSE);
            }
            getModel().endInit();
            if (isAr()) {
                getView().updateView("onlybyrecdim");
                getView().updateView("prioritybyrecdim");
            } else {
                getView().updateView("onlybypaydim");
                getView().updateView("prioritybypaydim");
            }
            // Set outside init so it raises propertyChanged; with no dimension box checked any
            // more, that branch now reaches refreshView.
            getModel().setValue("pagedisplay", "total");
        }
    }

    //全量结算，异步处理
    public void asyncSettle() {
        // The flag is written before the check, so it stays set even when checkBeforeSettle stops
        // the run.
        getPageCache().put("settleModeFlag", "asyncSettleTask");
        boolean flag = this.getRightHandler().checkBeforeSettle();
        if (!flag) {
            return;
        }
        // The current-record button is shown before the task starts so its result can be viewed.
        getView().setVisible(Boolean.TRUE, "viewcurrent");
        //在结算界面完成后台结算任务
        getRightHandler().asyncSettleTask();
    }

    /**
     * Builds the index array 0..size-1 and selects it; an empty entry yields an empty array.
     */
    public void selectAll(String entryName) {
        EntryGrid mainGrid = this.getControl(entryName);
        //获取所有数据行
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryName);
        int size = entryEntity.size();
        int[] selectRows = new int[size];
        for (int i = 0; i < size; i++) {
            selectRows[i] = i;
        }
        mainGrid.selectRows(selectRows, 0);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read, so the branches below act on a single row's old and
        // new values.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        switch (name) {
            case "settleorg":
                // Clearing the org is reverted by validateOrg, so the steps that follow always see
                // an org; the revert itself raises this branch again with the old org.
                this.validateOrg(oldValue, newValue);
                this.setStandardCurrenyValue();
                this.setPageCacheAndButton();
                this.lockSettleDate();
                refreshView();
                break;
            case "pagedisplay":
                // Set around the rollback below, so the rollback's own change event returns here
                // without prompting again.
                if ("true".equals(getPageCache().get("ignorePageDisplayChange"))) {
                    return;
                }
                // Switching to "total" while a dimension box is checked is undone, and the user is
                // asked; on confirm, confirmCallBack clears the boxes and applies "total" again.
                if ("total".equals(newValue)) {
                    boolean dimChecked = this.isDimSettleChecked();
                    if (dimChecked) {
                        getPageCache().put("ignorePageDisplayChange", "true");
                        getModel().setValue("pagedisplay", oldValue);
                        getPageCache().remove("ignorePageDisplayChange");
                        String msg;
                        if (isAr()) {
                            msg = ResManager.loadKDString("切换界面显示为整单，会取消【仅按收款维度结算】或【优先收款维度结算】的勾选，确认是否取消？", "SettleBasePlugin_0", "fi-arapcommon", new Object[0]);
                        } else {
                            msg = ResManager.loadKDString("切换界面显示为整单，会取消【仅按付款维度结算】或【优先付款维度结算】的勾选，确认是否取消？", "SettleBasePlugin_1", "fi-arapcommon", new Object[0]);
                        }
                        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("pageDisplayToTotal", this));
                        return;
                    }
                }
                refreshView();
                break;
            case "matchcondition":
            case "issettlable":
                refreshView();
                break;
            case "asstactype":
                // An empty assistant account type is reverted to the previous value before the
                // view reloads.
                this.validateAsstactType(oldValue, newValue);
                refreshView();
                break;
            case "isshowbalance":
                boolean isShowBalance = (boolean) getModel().getValue("isshowbalance");
                // Counts are recomputed only when the totals panel becomes visible, and the amount
                // and filter panels are collapsed either way.
                if (isShowBalance) {
                    getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
                    getRightHandler().setCountValue();
                } else {
                    getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
                }
                this.setButtonVisible();
                break;
            case "isdiffcurrency":
                // Multi-currency settlement hides full settle, and refreshDimCheckboxView hides
                // and unchecks the dimension boxes.
                if ((boolean) newValue) {
                    getView().setVisible(Boolean.FALSE, new String[]{"fullsettle"});
                } else {
                    getView().setVisible(Boolean.TRUE, new String[]{"fullsettle"});
                }
                //根据当前页签设置维度结算复选框的可见状态
                refreshDimCheckboxView();
                break;
            case "onlybyrecdim":
            case "prioritybyrecdim":
                // Checking a dimension box outside entry display is undone right away, and the
                // field is kept in pendingDimField for the confirm; the undo re-enters this method
                // with false, which leaves the other box alone.
                if (Boolean.TRUE.equals(newValue) && !isEntryDisplay()) {
                    getModel().setValue(name, Boolean.FALSE);
                    String msg = ResManager.loadKDString("勾选该选项界面显示必须为分录，确认是否切换？", "SettleBasePlugin_2", "fi-arapcommon", new Object[0]);
                    getPageCache().put("pendingDimField", name);
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("dimSettleToEntry", this));
                    return;
                }
                // The receipt pair is mutually exclusive: checking one clears the other.
                handleDimCheckboxChanged(name, newValue, "onlybyrecdim", "prioritybyrecdim");
                break;
            case "onlybypaydim":
            case "prioritybypaydim":
                if (Boolean.TRUE.equals(newValue) && !isEntryDisplay()) {
                    getModel().setValue(name, Boolean.FALSE);
                    String msg = ResManager.loadKDString("勾选该选项界面显示必须为分录，确认是否切换？", "SettleBasePlugin_2", "fi-arapcommon", new Object[0]);
                    getPageCache().put("pendingDimField", name);
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("dimSettleToEntry", this));
                    return;
                }
                handleDimCheckboxChanged(name, newValue, "onlybypaydim", "prioritybypaydim");
                break;
            default:
                // Fields not handled here go to the right handler.
                getRightHandler().propertyChanged(e);
                break;
        }
    }

    @Override
    //左侧树节点点击
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        // The node id is cached before the handler calls that follow, which run in order: counts
        // (only when totals are shown), filter reset, then grid fill.
        getPageCache().put("node", nodeId);
        //刷新数字
        boolean isShowBalance = (boolean) getModel().getValue("isshowbalance");
        if (isShowBalance) {
            getRightHandler().setCountValue();
        }
        //更新查询条件
        getRightHandler().resetFilter();
        //填充数据
        getRightHandler().fillGridValue();
        //清账页签按钮初始化
        refreshClearingTab();
        //折叠分组
        setButtonVisible();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Action ids look like "taskCloseBack-<key>"; the part after the first hyphen is set to
        // "false" in the main view's cache, e.g. "taskCloseBack-abc" sets key "abc", and a form
        // action is pushed to the client.
        if (actionId != null && actionId.startsWith("taskCloseBack-")) {
            getView().getMainView().getPageCache().put(actionId.split("-")[1], "false");
            getView().sendFormAction(getView());
        } else if (getRightHandler().closedCallBack(closedCallBackEvent)) {
            // a settle confirmed through the confirmation reloads the view as one settled at once
            refreshView();
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // Tree search runs only when an org is selected.
        if (!this.validateOrgIsInitNull()) {
            this.getLeftTreeHandler().search(evt);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        evt.getTabKey();
        // Changing tab reloads the tree and clearing buttons, then resets the dimension boxes,
        // which also unchecks them.
        refreshView();
        refreshDimCheckboxView();
    }

    private SettleConsoleLeftTreeHandler getLeftTreeHandler() {
        if (leftHandler == null) {
            // The handler gets this view, this plugin and both subclass entity names.
            leftHandler = new SettleConsoleLeftTreeHandler(this.getView(), this, this.getEntityName(), this.getInitEntityName());
        }
        return leftHandler;
    }


    private SettleConsoleRightHandler getRightHandler() {
        if (rightHandler == null) {
            rightHandler = new SettleConsoleRightHandler(this.getView(), this, this.getEntityName(), this.getInitEntityName());
        }
        return rightHandler;
    }

    private void loadView() {
        this.refreshView();
    }

    private void refreshView() {
        // Does nothing without an org; otherwise it caches relation entity numbers, then loads the
        // tree, then sets the clearing-tab buttons, in that order.
        if (!this.validateOrgIsInitNull()) {
            this.cacheSettleRelation();
            this.getLeftTreeHandler().loadTreeView();
            this.refreshClearingTab();
        }
    }

    private void refreshClearingTab() {
        Tab tab = (Tab) getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // On the recclearing and payclearing tabs the assistant grid, settle and full settle are
        // hidden, clearing is shown, and both current settle amounts are disabled on every main
        // row.
        if ("recclearing".equals(currentTab) || "payclearing".equals(currentTab)) {
            getView().setVisible(Boolean.FALSE, new String[]{"adv_asstbill", "settle","fullsettle"});
            getView().setVisible(Boolean.TRUE, new String[]{"clearing"});
            int entryRowCount = this.getModel().getEntryRowCount("mainbill");
            for (int i = 0; i < entryRowCount; i++) {
                getView().setEnable(Boolean.FALSE, i, new String[]{"cursettleamt", "cursettlelocamt"});
            }
        } else {
            // 多币种结算时隐藏全量结算按钮
            boolean isdiffcurrency = (boolean) getModel().getValue("isdiffcurrency");
            if (isdiffcurrency){
                getView().setVisible(Boolean.FALSE, new String[]{"fullsettle"});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"fullsettle"});
            }
            getView().setVisible(Boolean.TRUE, new String[]{"adv_asstbill", "settle"});
            getView().setVisible(Boolean.FALSE, new String[]{"clearing"});
        }
    }

    //缓存结算关系实体
    private void cacheSettleRelation() {
        this.getRightHandler().cacheEntityNum();
    }

    private void setOrgValue() {
        List<Long> orgIdList = this.getOrgIdList();
        // Prefers the request's current org when it is in the list, otherwise the first one; e.g.
        // list [101, 205] with current org 300 selects 101. An empty list leaves the org empty,
        // which blocks most actions.
        if (orgIdList.size() > 0) {
            long orgId = RequestContext.get().getOrgId();
            if (!orgIdList.contains(orgId)) {
                orgId = orgIdList.get(0);
            }
            this.getModel().setValue("settleorg", orgId);
        }
    }

    private void validateOrg(Object oldValue, Object newValue) {
        // A cleared org is put back to its old value, so the field never stays empty after a
        // change.
        if (newValue == null) {
            this.getModel().setValue("settleorg", oldValue);
        }
    }

    private void validateAsstactType(Object oldValue, Object newValue) {
        // An empty or null type is reverted to the previous value.
        if (StringUtils.isEmpty((String) newValue)) {
            this.getModel().setValue("asstactype", oldValue);
        }
    }


    private void setStandardCurrenyValue() {
        // Assumes an org is set; both callers reach this only after the null guard or the revert
        // in validateOrg.
        DynamicObject org = (DynamicObject) getModel().getValue("settleorg");
        InitHelper init = new InitHelper(org.getLong("id"), this.getInitEntityName());
        getModel().setValue("standardcurrency", init.getStandardCurrency());
    }

    private void setPageCacheAndButton() {
        // A new org hides the current-record button, and the org key is cached as its primary key
        // string for the record lists in click().
        this.getView().setVisible(Boolean.FALSE, new String[]{"viewcurrent"});//隐藏【查看本次结算记录】
        DynamicObject org = (DynamicObject) getModel().getValue("settleorg");
        getPageCache().put("org", org.getPkValue().toString());
    }

    private List<Long> getOrgIdList() {
        // Starts from the orgs authorized for the ap or ar app on this form, chosen by the init
        // entity name, and then narrows them to orgs whose init record has finished
        // initialization.
        List<Long> orgIds = OrgHelper.getAuthorizedBankOrgIds("ap_init".equals(this.getInitEntityName()) ? "ap" : "ar", this.getView().getEntityId(), "47150e89000000ac");
        if (orgIds.size() > 0) {
            DynamicObjectCollection initOrgs = QueryServiceHelper.query(this.getInitEntityName(), "id,org",
                    new QFilter[]{new QFilter("isfinishinit", "=", Boolean.TRUE), new QFilter("org", "in", orgIds)});
            // The same list object is cleared and refilled with the org of each matching init
            // record, in query order and without removing duplicates.
            orgIds.clear();
            for (DynamicObject org : initOrgs) {
                orgIds.add(org.getLong("org"));
            }
        }
        return orgIds;
    }

    /**
     * The earliest settle date is the init's current date, or its start date when that is empty;
     * without an org the date picker is left unchanged.
     */
    public void lockSettleDate() {
        IDataModel m = this.getModel();
        InitHelper init = null;
        DynamicObject org = (DynamicObject) m.getValue("settleorg");
        if (org != null) {
            if (this.isAr()) {
                init = new InitHelper(org.getLong("id"), "ar_init");
            } else {
                init = new InitHelper(org.getLong("id"), "ap_init");
            }
            Date currentDate = init.getCurrentDate();
            if (ObjectUtils.isEmpty(currentDate)) {
                currentDate = init.getStartDate();
            }
            DateTimeEdit settledate = this.getControl("settledate");
            settledate.setMinDate(currentDate);
        }
    }

    /**
     * Business entity name passed to both handlers.
     */
    protected abstract String getEntityName();

    /**
     * Init entity name; it decides AR versus AP and is used for the org and currency lookups.
     */
    protected abstract String getInitEntityName();

    /**
     * Settle-record entity used when listing current and historical settle records.
     */
    protected abstract String getSettleRecordEntity();

    //折叠分组
    private void setButtonVisible() {
        // Collapses the amount and filter panels; no visibility is changed.
        Container amountPanel = (Container) this.getControl("flexpanelap4");
        amountPanel.setCollapse(true);
        Container filterPanel = (Container) this.getControl("fieldsetpanelap");
        filterPanel.setCollapse(true);
    }

    //重结算打开弹窗
    public void openReSettlePage() {
        // Always opens ap_resettle as a modal add-new form, whatever isAr returns.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("ap_resettle");
        this.getView().showForm(parameter);
    }

    /**
     * 处理维度结算相关复选框的联动逻辑
     */
    private void handleDimCheckboxChanged(String name, Object newValue, String onlyKey, String priorityKey) {
        // Acts only when a box is checked: its partner is cleared silently and redrawn, e.g.
        // checking onlybyrecdim clears prioritybyrecdim. Unchecking changes nothing.
        boolean checked = Boolean.TRUE.equals(newValue);

        // 如果勾选了某个维度结算，需要取消另一个维度结算
        if (checked) {
            String otherKey = onlyKey.equals(name) ? priorityKey : onlyKey;
            // 批量修改，只在需要时更新UI
            getModel().beginInit();
            getModel().setValue(otherKey, Boolean.FALSE);
            getModel().endInit();
            getView().updateView(otherKey);
        }
    }

    /**
     * 刷新维度结算复选框的UI可见状态
     * 根据当前标签页和是否多币种结算来决定复选框是否可见
     */
    private void refreshDimCheckboxView() {
        // 只有当标签属于维度结算标签集合时才显示复选框
        Tab tab = (Tab) this.getControl("tabap");
        // The current tab key is treated as the settle relation to test.
        String settleRelation = tab.getCurrentTab();
        boolean visible = CommonSettleServiceHelper.isDimSettleRelation(settleRelation);

        //多币种结算时，不显示这些复选框
        if ((boolean) getModel().getValue("isdiffcurrency")) {
            visible = false;
        }

        String onlyKey = isAr() ? "onlybyrecdim" : "onlybypaydim";
        String priorityKey = isAr() ? "prioritybyrecdim" : "prioritybypaydim";

        // Both boxes are unchecked on every call, even when they stay visible, so a tab switch or
        // currency change always resets them.
        getModel().beginInit();
        //取消两个复选框勾选
        getModel().setValue(onlyKey, Boolean.FALSE);
        getModel().setValue(priorityKey, Boolean.FALSE);
        getModel().endInit();

        getView().updateView(onlyKey);
        getView().updateView(priorityKey);

        getView().setVisible(visible, onlyKey, priorityKey);
    }

    /**
     * 判断当前界面显示是否为分录
     */
    private boolean isEntryDisplay() {
        // Only the value "entry" counts; a null or any other display value returns false.
        String pageDisplay = (String) getModel().getValue("pagedisplay");
        return "entry".equals(pageDisplay);
    }

    /**
     * 判断当前应收或应付的维度结算复选框是否有任意一个被勾选
     *
     * @return 如果有任意一个被勾选返回true，否则返回false
     */
    private boolean isDimSettleChecked() {
        // The AR or AP pair is chosen by isAr, and a null value counts as unchecked.
        if (isAr()) {
            boolean onlyRec = Boolean.TRUE.equals(getModel().getValue("onlybyrecdim"));
            boolean priorityRec = Boolean.TRUE.equals(getModel().getValue("prioritybyrecdim"));
            return onlyRec || priorityRec;
        } else {
            boolean onlyPay = Boolean.TRUE.equals(getModel().getValue("onlybypaydim"));
            boolean priorityPay = Boolean.TRUE.equals(getModel().getValue("prioritybypaydim"));
            return onlyPay || priorityPay;
        }
    }
}
