/*
 * Drives an abstract manual settlement form on which a user picks an organization and a settlement
 * relation, filters two grids of bills (a main side and an assisting side), selects rows and edits
 * the amount to settle on each, then settles, pushes bills to clearing or views settlement
 * records. The settlement relation decides, through cacheEntityNum, which entity each side reads.
 * Those entity keys, the chosen org and the last settle sequences live in the page cache, and
 * nearly every other method reads them from there. Bill rows come from providers built from the
 * current form values and are written in bulk into the two entry grids by fillMainGrid and
 * fillAsstGrid. Settling runs verify first, then checks for unfinished transactions, takes a mutex
 * and calls the subclass's service inside one transaction, and finally reloads both grids.
 */
package kd.fi.arapcommon.form;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.exception.ManaulSettleQueryException;
import kd.fi.arapcommon.filterscheme.FilterSchemeHandler;
import kd.fi.arapcommon.filterscheme.IFilterSchemeCallBack;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApLicenseServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.helper.SettleBizMetricsHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.ext.ManualSettleExtColumnHelper;
import kd.fi.arapcommon.service.ext.SettleExtDataListKeyVO;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.SettleHelper;
import kd.fi.arapcommon.service.helper.TxSettleServiceHelper;
import kd.fi.arapcommon.service.manualsettle.IManualSettleBillProvider;
import kd.fi.arapcommon.service.manualsettle.ManualProviderParam;
import kd.fi.arapcommon.service.manualsettle.ManualSettleBillProviderFactory;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.ManualSettleParam;

/**
 * Subclasses supply the allowed organizations, the settlement record entity, the settle service
 * and, through getInitEntityName, whether the form works on the receivable side. State that must
 * outlive one event is kept in the page cache under keys such as mainEntity, asstEntity, orgId,
 * org, settleseq, datascope and operationConfirm. Only the two field-key lists and the optional
 * providers are held in instance fields.
 */
public abstract class ManualSettleBasePlugin extends AbstractFormPlugin {
	
	private static Log logger = LogFactory.getLog(ManualSettleBasePlugin.class);
	
	/**
	 * Permission item id that settle passes to BaseDataHelper.checkCurrentUserPermission together
	 * with the current org. Without that permission the settle action stops with a tip.
	 */
	private static final String PERMISSION_SETTLE = "/SJ=C433GRR6";
	
    protected static final String[] GRIDS = { "mainbill", "asstbill", "ar_finarbill", "cas_recbill" };
    /**
     * Label controls that show the selected-row totals of each grid. They are hidden after every
     * grid refill, because refilling drops the selection their text was computed from.
     */
    protected static final String[] AMOUNT_SUMMARYS = { "summary_main", "summary_asst" };
    
    /**
     * Defaults to false. When true, verify skips the cross-side currency rules and instead
     * requires both side totals to be zero. The value is also copied into ManualSettleParam for
     * the settle service.
     */
    protected boolean isSingleSettle;
    /**
     * Field keys of the main grid in column order, built on first use by getMainGridFields. The
     * same order defines the columns of the TableValueSetter and is handed to the provider through
     * ManualProviderParam.setFields, so provider rows have to follow it.
     */
    protected List<String> mainListFields;
    protected List<String> asstListFields;
    
    /**
     * Optional fixed providers. When left null, getMainProvider and getAsstProvider build one from
     * the current form values through the factory.
     */
    protected IManualSettleBillProvider mainProvider;
    protected IManualSettleBillProvider asstProvider;
    /**
     * Filter-scheme operation keys. afterDoOperation hands only these keys to FilterSchemeHandler.
     */
    private static String[] schemeOpKeys = {"addscheme","savescheme","deletescheme","setdefault","canceldefault"};
    
    /**
     * Runs the license check only when the form is opened under app id "dhc", compared without
     * case. It resolves the form's entity, checks the license against one of two fixed app ids
     * chosen by isAr, and cancels the opening when no license is found, passing on the check's
     * message and replacement show parameter. Forms under any other app id open without this
     * check.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        //添加增值套件校验
        String appId = e.getFormShowParameter().getAppId();
        if ("dhc".equalsIgnoreCase(appId)) {
            String formId = e.getFormShowParameter().getFormId();
            String entityName = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            String mainAppId = isAr() ? "/BBRH+122=39" : "+HKZHSKFXOX";
            LicenseCheckResult checkResult = ArApLicenseServiceHelper.check(mainAppId, entityName);
            if (!checkResult.getHasLicense()) {
                e.setCancel(true);
                e.setCancelMessage(checkResult.getMsg());
                e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        
        // btnquery is the only clicked key that click acts on. The toolbarap items are routed
        // through itemClick.
        addClickListeners("btnquery", "btnsave", "schemepanel");
        addItemClickListeners("toolbarap");

        EntryGrid apGrid = this.getControl("mainbill");
        // A row click on either grid recomputes that side's selected-total label. The main grid
        // uses its currency and cursettleamt columns, and the assisting grid uses the asst_
        // prefixed ones.
        apGrid.addRowClickListener(new RowClickEventListener() {
            public void entryRowClick(RowClickEvent evt) {
                EntryGrid entryGrid = (EntryGrid) evt.getSource();
                calCurSettleAmt(entryGrid, "summary_main", "currency", "cursettleamt");
            }
        });

        EntryGrid payGrid = this.getControl("asstbill");
        payGrid.addRowClickListener(new RowClickEventListener() {
            public void entryRowClick(RowClickEvent evt) {
                EntryGrid entryGrid = (EntryGrid) evt.getSource();
                calCurSettleAmt(entryGrid, "summary_asst", "asst_currency", "asst_cursettleamt");
            }
        });

        OrgEdit orgCtrl = this.getControl("org");
        // Limits the org lookup to the ids returned by getOrgIdList by handing the list a single
        // "id in" filter. The count is logged on every open of the lookup.
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<Long> orgIdList = getOrgIdList();
            logger.info("ManualSettleBasePlugin：获得的有权限且已经初始化的组织" + orgIdList.size() + "个");
            QFilter qFilter = new QFilter("id", "in", orgIdList);
            List<QFilter> filters = new ArrayList<>();
            filters.add(qFilter);
            showParameter.getListFilterParameter().setQFilters(filters);
        });

        FilterGrid mainFilterGrid = this.getControl("mainfiltergrid");
        // Lookups opened from the main filter grid get extra filters. Expense items are limited to
        // enabled records. Counterparty, payee and payer lookups are narrowed by the type value
        // chosen in the matching type row of the same grid.
        mainFilterGrid.addBeforeF7SelectListener(new BeforeFilterF7SelectListener() {
            public void beforeF7Select(BeforeFilterF7SelectEvent arg) {
                String fieldName = arg.getFieldName();
                if ("expenseitem.name".equals(fieldName)) {
                    arg.getQfilters().add(new QFilter("enable", "=", Boolean.TRUE));
                } else if ("asstact.name".equals(fieldName)) {
                    asstactSetFilter(mainFilterGrid, arg,"asstacttype");
                } else if ("itempayee.name".equals(fieldName)) {
                    asstactSetFilter(mainFilterGrid, arg,"itempayeetype");
                } else if ("itempayer.name".equals(fieldName)) {
                    asstactSetFilter(mainFilterGrid, arg,"itempayertype");
                }
            }
        });
        FilterGrid asstFilterGrid = this.getControl("asstfiltergrid");
        // Same rules as the main filter grid, except the expense item field key there carries the
        // e_ prefix.
        asstFilterGrid.addBeforeF7SelectListener(new BeforeFilterF7SelectListener() {
            public void beforeF7Select(BeforeFilterF7SelectEvent arg) {
                String fieldName = arg.getFieldName();
                if ("e_expenseitem.name".equals(fieldName)) {
                    arg.getQfilters().add(new QFilter("enable", "=", Boolean.TRUE));
                } else if ("asstact.name".equals(fieldName)) {
                    asstactSetFilter(asstFilterGrid, arg,"asstacttype");
                } else if ("itempayee.name".equals(fieldName)) {
                    asstactSetFilter(asstFilterGrid, arg,"itempayeetype");
                } else if ("itempayer.name".equals(fieldName)) {
                    asstactSetFilter(asstFilterGrid, arg,"itempayertype");
                }
            }
        });

        BasedataEdit baseDataCtrl = this.getControl("asstactvalue");
        // The counterparty value lookup gets the org's base-data filter for whatever list form it
        // opens. When no org is chosen, it opens unfiltered.
        baseDataCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                QFilter baseDataFilter = BaseDataHelper.getBasedataFilter(showParameter.getBillFormId(), org.getLong("id"));
                List<QFilter> filters = new ArrayList<>();
                filters.add(baseDataFilter);
                showParameter.getListFilterParameter().setQFilters(filters);
            }
        });

        // Only the bill number column opens a bill. Hyperlinks on any other column of the grid are
        // ignored.
        apGrid.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                if (!"billno".equals(evt.getFieldName())) {
                    return;
                }
                billHyperClick(evt.getFieldName(), evt.getRowIndex());
            }
        });

        payGrid.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                if (!"asst_billno".equals(evt.getFieldName())) {
                    return;
                }
                billHyperClick(evt.getFieldName(), evt.getRowIndex());
            }
        });
    }

    /**
     * Opens the clicked row's bill read-only in a new main tab. operationKey is the clicked field
     * name: "billno" picks the main grid's keys, and any other value picks the asstbill keys.
     */
    private void billHyperClick(String operationKey, int index) {
        //主方单据分录标识：mainbill  主方实体：mainEntity   主方实体ID：id  主方实体单据类型：billtype
        //反之，辅助方单据分录标识：asstbill  辅助方实体：asstEntity 辅助方实体ID：asst_id  辅助方实体单据类型：asst_billtype
        String entryEntity = "billno".equals(operationKey) ? "mainbill" : "asstbill";
        String formId = "billno".equals(operationKey) ? "mainEntity" : "asstEntity";
        String idEntity = "billno".equals(operationKey) ? "id" : "asst_id";
        String billtype = "billno".equals(operationKey) ? "billtype" : "asst_billtype";

        //弹出单据
        BillShowParameter param = new BillShowParameter();
        param.setPkId(this.getModel().getEntryEntity(entryEntity).get(index).get(idEntity));
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String billTypeEntity = this.getModel().getEntryEntity(entryEntity).get(index).getString(billtype);
        // Rows whose bill type is ap_paidbill or ar_receivedbill open with that type as the form
        // id. Every other row opens with the side's entity from the page cache. For example, an
        // asstbill row typed ar_receivedbill opens form ar_receivedbill, while a row typed
        // cas_recbill opens whatever asstEntity holds.
        if ("ap_paidbill".equals(billTypeEntity) || "ar_receivedbill".equals(billTypeEntity)) {
            param.setFormId(this.getModel().getEntryEntity(entryEntity).get(index).getString(billtype));
        } else {
            param.setFormId(this.getPageCache().get(formId));
        }

        this.getView().showForm(param);
    }

    /**
     * Reads the entity chosen in the filter row whose field is typeName, taking the first value of
     * that row; if several rows match, the last one wins. It then adds the base-data filter for
     * that entity and the current org to the lookup. With no such row or no org, nothing is added.
     */
    protected void asstactSetFilter(FilterGrid filterGrid, BeforeFilterF7SelectEvent arg, String typeName) {
        String entity = null;
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();// 用于接收过滤条件
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        for (SimpleFilterRow filterRow : filterRows) {
            if(typeName.equals(filterRow.getFieldName())) {
                List<FilterValue> filterValue = filterRow.getValue();
                entity = (String) filterValue.get(0).getValue();
            }
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(entity != null && org != null) {
            QFilter baseDataFilter = BaseDataHelper.getBasedataFilter(entity, org.getLong("id"));
            arg.getQfilters().add(baseDataFilter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The toolbar, grids and the view-current button stay hidden until the first query. reload
        // shows the first two, and only a successful settle shows viewcurrent.
        this.getView().setVisible(Boolean.FALSE, "toolbarpanel", "gridpanel", "viewcurrent");

        //处理查询条件面板
        Container queryPanel = this.getControl("querypanel");
        queryPanel.setCollapse(false);

        //设置用户组织
        List<Long> orgIdList = getOrgIdList();
        if (orgIdList.size() > 0) {
            //当前组织不在可选组织中时，取第一个可选组织
            long orgId = RequestContext.get().getOrgId();
            if (!orgIdList.contains(orgId)) {
                orgId = orgIdList.get(0);
            }
            this.getModel().setValue("org", orgId);
            this.getPageCache().put("orgId", String.valueOf(orgId));
        }

        //自定义参数finapbills或者finarbills，单据pk的JSON数组
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //获取应付单的id
        Object apcustomParam = formShowParameter.getCustomParam("finapbills");
        //获取应收单的id
        Object arcustomParam = formShowParameter.getCustomParam("finarbills");
        // finapbills is a JSON array of id strings, each parsed with Long.parseLong, so a
        // non-numeric entry throws. For example, ["101","102"] gives ids 101 and 102, and the org
        // of the first bill returned overrides the default org. When both finapbills and
        // finarbills are passed, the receivable block runs last and its org wins.
        if (!ObjectUtils.isEmpty(apcustomParam)) {
            List<String> parseArray = JSON.parseArray(apcustomParam.toString(), String.class);
            List<Long> ids = new ArrayList<>(parseArray.size());
            for (String idStr : parseArray) {
                ids.add(Long.parseLong(idStr));
            }
            DynamicObjectCollection finapbills = QueryServiceHelper.query("ap_finapbill",
                    "id,org,asstact,currency,settlestatus,billstatus", new QFilter[]{new QFilter("id", "in", ids)});
            if (!ObjectUtils.isEmpty(finapbills) && finapbills.size() > 0) {
                this.getModel().setValue("org", finapbills.get(0).getLong("org"));
                this.getPageCache().put("orgId", String.valueOf(finapbills.get(0).getLong("org")));
            }
        }

        if (!ObjectUtils.isEmpty(arcustomParam)) {
            List<String> parseArray = JSON.parseArray(arcustomParam.toString(), String.class);
            List<Long> ids = new ArrayList<>(parseArray.size());
            for (String idStr : parseArray) {
                ids.add(Long.parseLong(idStr));
            }
            DynamicObjectCollection finarbills = QueryServiceHelper.query("ar_finarbill",
                    "id,org,asstact,currency,settlestatus,billstatus", new QFilter[]{new QFilter("id", "in", ids)});
            if (!ObjectUtils.isEmpty(finarbills) && finarbills.size() > 0) {
                this.getModel().setValue("org", finarbills.get(0).getLong("org"));
                this.getPageCache().put("orgId", String.valueOf(finarbills.get(0).getLong("org")));
            }
        }

        //外部传入的界面显示方式
        Object totalDisplay = formShowParameter.getCustomParam("totaldisplay");
        // An opener can force entry-level display. Any other value keeps the form's default.
        if("entry".equals(totalDisplay)) {
            getModel().setValue("pagedisplay", "entry");
        }

        //外部传入的数据范围，prebill时仅显示事前单据
        Object dataScope = formShowParameter.getCustomParam("datascope");
        // Only the value "prebill" is cached. getManualProviderParam turns it into the
        // only-show-pre-bills flag for both providers.
        if("prebill".equals(dataScope)) {
            getPageCache().put("datascope", (String)dataScope);
        }
        
        // The entity keys must be in the cache before binding, because beforeBindData and the
        // providers read mainEntity and asstEntity.
        cacheEntityNum();
        // 打开手工结算页面 标记true
        getPageCache().put("createnewdata", "true");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        
        // Hands scheme loading to FilterSchemeHandler before the filter grids are rebuilt.
        FilterSchemeHandler handler = new FilterSchemeHandler(getView());
        handler.beforeBindData();
        

        // Recomputed here because initFilterGrid needs mainEntity and asstEntity, and the relation
        // value may have changed since the cache was last written.
        cacheEntityNum();

        initFilterGrid("mainfiltergrid", this.getPageCache().get("mainEntity"), true);
        // Clearing relations have no assisting filter grid, so it is left uninitialized when the
        // assisting entity is a liquidation bill.
        if(isLoadAsstInfo()) {
            initFilterGrid("asstfiltergrid", this.getPageCache().get("asstEntity"), false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Applied after binding so the providers' default conditions replace whatever the grids
        // were bound with. The settle date floor is then set for the bound org.
        setDefaultFilterValue();

        lockSettleDate();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control c = (Control) evt.getSource();
        // Keys are compared in lower case. btnsave and schemepanel clicks reach this method but
        // fall into the default branch.
        String key = c.getKey().toLowerCase();
        
        switch (key) {
            case "btnquery":
                reload();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Dispatches toolbar items. viewhistory and viewcurrent read the page-cache key "org",
        // which only reload writes. viewcurrent also needs "settleseq", which only a successful
        // settle writes; when the helper returns null, a tip says no record was produced.
        if (StringUtils.equals("settle", evt.getItemKey())) {
            settle();
        } else if(StringUtils.equals("resettle",evt.getItemKey())){
            openReSettlePage();
        } else if(StringUtils.equals("clearing", evt.getItemKey())) {
        	clearing();
        } else if(StringUtils.equals("refresh", evt.getItemKey())) {
        	reload();
        } else if(StringUtils.equals("viewhistory", evt.getItemKey())) {
        	ListShowParameter listShowParameter = CommonSettleServiceHelper.getViewHistorySettleRecordParam(getSettleRecordEntity(), getPageCache().get("org"));
        	getView().showForm(listShowParameter);
        } else if(StringUtils.equals("viewcurrent", evt.getItemKey())) {
        	ListShowParameter listShowParameter = CommonSettleServiceHelper.getViewCurrentSettleRecordParam(getSettleRecordEntity(), getPageCache().get("org"), getPageCache().get("settleseq"));
        	if(listShowParameter != null) {
        		getView().showForm(listShowParameter);
        	} else {
        		getView().showTipNotification(ResManager.loadKDString("本次结算未生成结算记录。", "ManualSettleBasePlugin_0", "fi-arapcommon"));
        	}
        }
    }

    @Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// Completes a dimension checkbox that was refused in total display. It switches display to
		// entry, which refills the grids through propertyChanged, then sets the pending box on and
		// its sibling off inside beginInit/endInit so propertyChanged does not run again. For
		// example, a pending "prioritybyrecdim" turns off "onlybyrecdim"; any name other than the
		// first three falls to the last branch and turns off "onlybypaydim".
		if("dimSettleToEntry".equals(callBackId) && result == MessageBoxResult.Yes) {
			String fieldName = getPageCache().get("pendingDimField");
			getPageCache().remove("pendingDimField");
			getModel().setValue("pagedisplay", "entry");
			String otherKey;
			if("onlybyrecdim".equals(fieldName)) {
				otherKey = "prioritybyrecdim";
			} else if("prioritybyrecdim".equals(fieldName)) {
				otherKey = "onlybyrecdim";
			} else if("onlybypaydim".equals(fieldName)) {
				otherKey = "prioritybypaydim";
			} else {
				otherKey = "onlybypaydim";
			}
			getModel().beginInit();
			getModel().setValue(otherKey, false);
			getModel().setValue(fieldName, true);
			getModel().endInit();
			getView().updateView(otherKey);
			getView().updateView(fieldName);
		} else if("pageDisplayToTotal".equals(callBackId) && result == MessageBoxResult.Yes) {
			getModel().beginInit();
			if(isAr()) {
				getModel().setValue("onlybyrecdim", false);
				getModel().setValue("prioritybyrecdim", false);
			} else {
				getModel().setValue("onlybypaydim", false);
				getModel().setValue("prioritybypaydim", false);
			}
			getModel().endInit();
			if(isAr()) {
				getView().updateView("onlybyrecdim");
				getView().updateView("prioritybyrecdim");
			} else {
				getView().updateView("onlybypaydim");
				getView().updateView("prioritybypaydim");
			}
			getModel().setValue("pagedisplay", "total");
		}
	}
	
	/**
	 * 清理：将所选主方单据下推生成清理单
	 */
	private void clearing() {
		// Needs at least one selected main row and an org. Assisting-grid selections play no part
		// in clearing.
		EntryGrid mainGrid = (EntryGrid) this.getControl("mainbill");
		int[] mainSelectRows = mainGrid.getSelectRows();
		if (mainSelectRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要清理的单据。", "ManualSettleBasePlugin_1", "fi-arapcommon"));
			return;
		}
		//清理时结算组织不能为空
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("结算组织条件不能为空。", "ManualSettleBasePlugin_2", "fi-arapcommon"));
			return;
		} 
        // Groups the selected entry ids by bill id and collects the bill types. For example, rows
        // (bill 7, entry 70), (bill 7, entry 71) and (bill 9, entry 90) give {7:[70,71], 9:[90]}.
        Set<String> billtypeSet = new HashSet<>(2);
        Map<Long, Set<Long>> selectBillIdToEntryIdMap = new HashMap<>(1);
		for (int mainSelectRow : mainSelectRows) {
			DynamicObject mainRow = this.getModel().getEntryRowEntity("mainbill", mainSelectRow);

            Long pk = mainRow.getLong("id");
            Long entryId = mainRow.getLong("entryid");
            Set<Long> entryids = selectBillIdToEntryIdMap.getOrDefault(pk, new HashSet<>(8));
            entryids.add(entryId);
            selectBillIdToEntryIdMap.put(pk, entryids);
            
            String mainBillKey = mainRow.getString("billtype");
            billtypeSet.add(mainBillKey);
        }

		 //这里的单据类型的值，如 cas_paybill
        String mainBillKey  = null;
        // All selected rows must share one bill type, since a single source entity is pushed. A
        // mix is refused with a tip.
        if (billtypeSet.size() == 1) {
        		mainBillKey = billtypeSet.iterator().next();
        } else {
			getView().showTipNotification(ResManager.loadKDString("请选择相同“单据类型”的单据进行清理。", "ManualSettleBasePlugin_28", "fi-arapcommon"));
			return;
		}
		
        // 1.获取目标单
        String liquidateBillKey = "ar_liquidation";
		// Payable-side sources (ap_finapbill, cas_paybill, ap_paidbill) go to ap_liquidation. Any
		// other bill type goes to ar_liquidation.
		if ("ap_finapbill".equals(mainBillKey) || "cas_paybill".equals(mainBillKey) || "ap_paidbill".equals(mainBillKey)
				) {
			liquidateBillKey = "ap_liquidation";
		}

        Set<Long> selectIds = selectBillIdToEntryIdMap.keySet();
        String mainEntity = this.getPageCache().get("mainEntity");
        // 校验收付款单是否存在未完成的事务
        if("cas_paybill".equals(mainEntity)) {
            TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(selectIds.stream().map(String::valueOf).collect(Collectors.toList()));
        } else if("cas_recbill".equals(mainEntity)) {
            TxSettleServiceHelper.validateRecBillIsExistUnfinishedTx(selectIds.stream().map(String::valueOf).collect(Collectors.toList()));
        }
		Map<String, String> customParam = new HashMap<>(1);
        customParam.put("orgId", org.getString("id"));
		// In total display, whole bills are pushed by id. In entry display, each chosen line is
		// pushed as a ListSelectedRow under entry key "entry", so only those lines reach the
		// clearing bill. Both paths pass the org id as a custom parameter.
		if(isTotalDisplay()) {
			BOTPNewHelper.pushAndShow(mainBillKey, liquidateBillKey, selectIds, customParam, this.getView());
		}else{
		    //选择列表选择行，定义为ListSelectedRow, 指定分录字段Key、行号、行主键id
            List<ListSelectedRow> selectedRows = new ArrayList<>(selectIds.size());
            for(Map.Entry<Long, Set<Long>> selectBills : selectBillIdToEntryIdMap.entrySet()) {
                Long pk = selectBills.getKey();
                Set<Long> selectEntryIds = selectBills.getValue();

                for (Long selectEntryId : selectEntryIds) {
                    ListSelectedRow row = new ListSelectedRow();
                    row.setPrimaryKeyValue(pk);
                    row.setEntryPrimaryKeyValue(selectEntryId);
                    row.setEntryEntityKey("entry");
                    selectedRows.add(row);
                }
            }
			
			BOTPNewHelper.pushAndShow(mainBillKey, liquidateBillKey, null, selectedRows, customParam, this.getView());
		}
	}

    @Deprecated
    protected void pushAndShow(String sourceEntity, String targetEntity, String ruleId,
                               List<ListSelectedRow> selectedRows, Long orgId) {
        // Builds push arguments for sourceEntity to targetEntity under rule ruleId, always tagging
        // app "ar" with the fixed flags below. orgId must be non-null, because its toString is
        // called.
        PushArgs args = new PushArgs();
        //源单类型id
        args.setSourceEntityNumber(sourceEntity);
        //目标单类型id
        args.setTargetEntityNumber(targetEntity);
        //转单规则id
        args.setRuleId(ruleId);
        //按钮权限控制
        args.setHasRight(true);
        //源单选中行
        args.setSelectedRows(selectedRows);
        // 标识应用
        args.setAppId("ar");
        // 转单最大值
        args.addCustomParam("bos_max_push_rows", ArApHelper.getMaxPushRows());
        // 支持大数据量异步
        args.addCustomParam("bos_support_bigdata_aysn", "true");
        args.addCustomParam("botp_requiredatamutex", "true");
        args.addCustomParam("ishasright", "true");
        args.addCustomParam("specialdataperm_currentappid", "ar");
        args.addCustomParam("skipbillnovalidatorabstractcoderule", "false");
        args.addCustomParam("botp_outformula", "false");
        //是否强校验
        args.addCustomParam("botp_isstrict", "false");
        args.addCustomParam("skipbillnovalidator", "false");
        args.addCustomParam("isstrict", "false");
        args.addCustomParam("ignoreassignperson", "false");
        //传递组织id
        args.addCustomParam("orgId", orgId.toString());
        IFormView parentView = this.getView();
        //转单操作。
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        //转单提示页面。
        if (result.isSuccess() && result.getCachePageIds().size() + result.getTargetBillIds().size() != 0) {
            if (result.getCachePageIds().size() + result.getTargetBillIds().size() == 1) {
                //如果转换结果ID的个数为1，则直接打开目标单据界面
                Push.showTargetBill(parentView, args, result, false);
                getView().sendFormAction(parentView);
            } else {
                //多条下游单据时打开多单界面
                Push.showMultiTargetBills(parentView, args, result, false);
                getView().sendFormAction(parentView);
            }

        } else {
            //如果转换结果ID的个数为0或转换失败，则弹出消息提示框
            Push.showReport(getView(), args, result);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first entry of the change set is read, so the handlers below assume single-cell
        // changes. rowIndex is meaningful only for entry fields.
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        Object oldValue = changeData[0].getOldValue();
        
        String name = e.getProperty().getName();

        if ("pagedisplay".equals(name)) {
        	// 回退界面显示值时忽略本次变更
        	if("true".equals(this.getPageCache().get("ignorePageDisplayChange"))) {
        		return;
        	}
        	// Leaving entry display while a dimension box is ticked is not applied directly. The
        	// old value is restored under the ignore flag and the user is asked to confirm;
        	// confirmCallBack with "pageDisplayToTotal" finishes the switch.
        	if("total".equals(newValue)) {
        		boolean dimChecked = isDimSettleChecked();
        		if(dimChecked) {
        			this.getPageCache().put("ignorePageDisplayChange", "true");
        			this.getModel().setValue("pagedisplay", oldValue);
        			this.getPageCache().remove("ignorePageDisplayChange");
        			String msg;
        			if(isAr()) {
        				msg = ResManager.loadKDString("切换界面显示为整单，会取消【仅按收款维度结算】或【优先收款维度结算】的勾选，确认是否取消？", "SettleBasePlugin_0",
								"fi-arapcommon");
        			} else {
        				msg = ResManager.loadKDString("切换界面显示为整单，会取消【仅按付款维度结算】或【优先付款维度结算】的勾选，确认是否取消？", "SettleBasePlugin_1",
								"fi-arapcommon");
        			}
        			this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
        					ConfirmTypes.Default, new ConfirmCallBackListener("pageDisplayToTotal", this));
        			return;
        		}
        	}
        	// Every other display change refills both grids in the new mode. Refilling drops the
        	// selection, so the total labels are hidden too.
        	fillMainGrid();
        	if (isLoadAsstInfo()) {
        		fillAsstGrid();
        	}
        	this.getView().setVisible(Boolean.FALSE, AMOUNT_SUMMARYS);
        } else if ("cursettleamt".equals(name)) {
            BigDecimal curSettleAmt = (BigDecimal) newValue;
            EntryGrid entryGrid = this.getControl("mainbill");
            //获取对焦行的数据
            DynamicObject focusRow = this.getModel().getEntryRowEntity("mainbill", rowIndex);
            //获取未结算金额
            BigDecimal unSettleAmt = focusRow.getBigDecimal("enableamt");

            //输入的本次结算金额不能大于未结算金额
            if(curSettleAmt.abs().compareTo(unSettleAmt.abs()) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("输入的本次结算金额不能大于未结算金额。",
                        "ManualSettleBasePlugin_3", "fi-arapcommon"));
                setEntryField("mainbill", "cursettleamt", oldValue, rowIndex);
                return;
            }
            // 本次结算金额不能为0
            if (curSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("本次结算金额不能为0。",
                        "ManualSettleBasePlugin_4", "fi-arapcommon"));
                setEntryField("mainbill", "cursettleamt", oldValue, rowIndex);
                return;
            }

            //如果单据的未结算金额是负数，则输入的本次结算金额也应该为负数
            if(curSettleAmt.multiply(unSettleAmt).compareTo(BigDecimal.ZERO) < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("输入的本次结算金额方向不能改变。",
                        "ManualSettleBasePlugin_5", "fi-arapcommon"));
                setEntryField("mainbill", "cursettleamt", oldValue, rowIndex);
                return;
            }

            //计算本次总结算金额
            calCurSettleAmt(entryGrid, "summary_main", "currency", "cursettleamt");

            //根据报价，设置对应的汇率、本位币的结算金额
            BigDecimal exchangeRate = (BigDecimal) this.getModel().getValue("exchangerate", rowIndex);
            DynamicObject basecurrency = focusRow.getDynamicObject("basecurrency");
            int baseAmtPrecision = basecurrency.getInt("amtprecision");
            String quotation = focusRow.getString("quotation");
            BigDecimal cursettlelocamt = CommonSettleServiceHelper.getLocamtByQuotation(quotation, curSettleAmt, exchangeRate, baseAmtPrecision);
            setEntryField("mainbill", "cursettlelocamt", cursettlelocamt, rowIndex);
        } else if ("asst_cursettleamt".equals(name)) {
            BigDecimal curSettleAmt = (BigDecimal) newValue;
            EntryGrid entryGrid = this.getControl("asstbill");
            //获取对焦行的数据
            DynamicObject focusRow = this.getModel().getEntryRowEntity("asstbill", rowIndex);
            //获取未结算金额
            BigDecimal unSettleAmt = focusRow.getBigDecimal("asst_unsettleamt");

            //输入的本次结算金额不能大于未结算金额
            if(curSettleAmt.abs().compareTo(unSettleAmt.abs()) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("输入的本次结算金额不能大于未结算金额。",
                        "ManualSettleBasePlugin_3", "fi-arapcommon"));
                setEntryField("asstbill", "asst_cursettleamt", oldValue, rowIndex);
                return;
            }

            // 本次结算金额不能为0
            if (curSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("本次结算金额不能为0。",
                        "ManualSettleBasePlugin_4", "fi-arapcommon"));
                setEntryField("asstbill", "asst_cursettleamt", oldValue, rowIndex);
                return;
            }

            //如果单据的未结算金额是负数，则输入的本次结算金额也应该为负数
            if(curSettleAmt.multiply(unSettleAmt).compareTo(BigDecimal.ZERO) < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("输入的本次结算金额方向不能改变。",
                        "ManualSettleBasePlugin_5", "fi-arapcommon"));
                setEntryField("asstbill", "asst_cursettleamt", oldValue, rowIndex);
                return;
            }

            //计算本次总结算金额
            calCurSettleAmt(entryGrid, "summary_asst", "asst_currency", "asst_cursettleamt");

            //根据报价，设置对应的汇率、本位币的结算金额
            BigDecimal exchangeRate = (BigDecimal) this.getModel().getValue("asst_exchangerate", rowIndex);
            DynamicObject asst_basecurrency = focusRow.getDynamicObject("asst_basecurrency");
            int asstBaseAmtPrecision = asst_basecurrency.getInt("amtprecision");
            String asstQuotation = focusRow.getString("asst_quotation");
            BigDecimal asst_cursettlelocamt = CommonSettleServiceHelper.getLocamtByQuotation(asstQuotation, curSettleAmt, exchangeRate, asstBaseAmtPrecision);
            setEntryField("asstbill", "asst_cursettlelocamt", asst_cursettlelocamt, rowIndex);
        } else if ("settlerelation".equals(name)) {
            //缓存主方和辅助方的实体
            cacheEntityNum();

            //刷新整个界面
            this.getView().updateView();

            //切换结算关系之后，会刷新主方、辅助方的过滤条件
            setDefaultFilterValue();

            //切换结算关系之后，清理手工结算界面
            this.getModel().deleteEntryData("mainbill");
            this.getModel().deleteEntryData("asstbill");
            refreshDimCheckboxView();
        } else if ("matchcondition".equals(name)) {
            //匹配条件变更时刷新维度结算选项
            refreshDimCheckboxView();
        } else if ("org".equals(name)) {
            //清空主方和辅助方分录
            this.getModel().deleteEntryData("mainbill");
            this.getModel().deleteEntryData("asstbill");
            
            //把当前选择的组织放到页面缓存中
            if(newValue !=null ) {
            	DynamicObject org = (DynamicObject)newValue;
            	this.getPageCache().put("orgId", org.getPkValue().toString());
            	//切换组织，要重新赋值当前选择的组织
            	setDefaultFilterValue();
            }
            //锁定结算日期
            lockSettleDate();
        } else if ("exchangerate".equals(name)) {
        	// A new rate recomputes the local amount from the row's current settle amount. It is
        	// written silently, so the reverse branch for cursettlelocamt does not run.
        	BigDecimal exchangeRate = (BigDecimal) newValue;
            BigDecimal curSettleAmt = (BigDecimal) this.getModel().getValue("cursettleamt", rowIndex);
            DynamicObject focusRow = this.getModel().getEntryRowEntity("mainbill", rowIndex);
            String quotation = focusRow.getString("quotation");
            DynamicObject basecurrency = focusRow.getDynamicObject("basecurrency");
            int baseAmtPrecision = basecurrency.getInt("amtprecision");
            BigDecimal cursettlelocamt = CommonSettleServiceHelper.getLocamtByQuotation(quotation, curSettleAmt, exchangeRate, baseAmtPrecision);
            setEntryField("mainbill", "cursettlelocamt", cursettlelocamt, rowIndex);
        } else if ("asst_exchangerate".equals(name)) {
        	BigDecimal exchangeRate = (BigDecimal) newValue;
            BigDecimal curSettleAmt = (BigDecimal) this.getModel().getValue("asst_cursettleamt", rowIndex);
            DynamicObject focusRow = this.getModel().getEntryRowEntity("asstbill", rowIndex);
            String quotation = focusRow.getString("asst_quotation");
            DynamicObject asst_basecurrency = focusRow.getDynamicObject("asst_basecurrency");
            int asstBaseAmtPrecision = asst_basecurrency.getInt("amtprecision");
            BigDecimal asstcursettlelocamt = CommonSettleServiceHelper.getLocamtByQuotation(quotation, curSettleAmt, exchangeRate, asstBaseAmtPrecision);
            setEntryField("asstbill", "asst_cursettlelocamt", asstcursettlelocamt, rowIndex);
        } else if ("cursettlelocamt".equals(name)) {
            // The reverse derivation: rate = local amount / settle amount, at 10 decimals,
            // rounding half up. For example, 710.00 / 100.00 gives 7.1000000000. It is skipped
            // when the settle amount is zero to avoid dividing by zero, and the rate is written
            // silently so the exchangerate branch does not recompute the local amount.
            BigDecimal cursettleLocAmt = (BigDecimal) newValue;
            BigDecimal curSettleAmt = (BigDecimal) this.getModel().getValue("cursettleamt", rowIndex);
            if(curSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                setEntryField("mainbill", "exchangerate", cursettleLocAmt.divide(curSettleAmt, 10, RoundingMode.HALF_UP), rowIndex);
            }
        } else if ("asst_cursettlelocamt".equals(name)) {
            BigDecimal cursettleLocAmt = (BigDecimal) newValue;
            BigDecimal curSettleAmt = (BigDecimal) this.getModel().getValue("asst_cursettleamt", rowIndex);
            if(curSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                setEntryField("asstbill", "asst_exchangerate", cursettleLocAmt.divide(curSettleAmt, 10, RoundingMode.HALF_UP), rowIndex);
            }
        } else if ("schemes".equals(name)) {
        	// Scheme selection is handed whole to FilterSchemeHandler.
        	FilterSchemeHandler handler = new FilterSchemeHandler(getView());
        	handler.propertyChanged(e);
        } else if("onlybyrecdim".equals(name) || "prioritybyrecdim".equals(name)) {
        	// Only ticking is handled; unticking needs nothing. In total display, the tick is
        	// undone, the field name is kept under pendingDimField, and the user is asked to
        	// switch to entry display, which confirmCallBack completes. Undoing the tick re-enters
        	// this handler with false and does nothing.
        	boolean checked = Boolean.TRUE.equals(newValue);
        	if(checked) {
        		if(isTotalDisplay()) {
        			this.getModel().setValue(name, false);
        			String msg = ResManager.loadKDString("勾选该选项界面显示必须为分录，确认是否切换？", "SettleBasePlugin_2",
        					"fi-arapcommon");
        			this.getPageCache().put("pendingDimField", name);
        			this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
        					ConfirmTypes.Default, new ConfirmCallBackListener("dimSettleToEntry", this));
        			return;
        		}
        		// "only" and "priority" exclude each other. The sibling is cleared inside
        		// beginInit/endInit so that clearing it does not re-enter this handler, and
        		// updateView pushes the change to the client.
        		String otherKey = "onlybyrecdim".equals(name) ? "prioritybyrecdim" : "onlybyrecdim";
        		this.getModel().beginInit();
        		this.getModel().setValue(otherKey, false);
        		this.getModel().endInit();
        		this.getView().updateView(otherKey);
        	}
        } else if ("onlybypaydim".equals(name) || "prioritybypaydim".equals(name)) {
        	// Payable-side twin of the receivable checkbox handling, with the same confirm flow
        	// and mutual exclusion.
        	boolean checked = Boolean.TRUE.equals(newValue);
        	if(checked) {
        		if(isTotalDisplay()) {
        			this.getModel().setValue(name, false);
        			String msg = ResManager.loadKDString("勾选该选项界面显示必须为分录，确认是否切换？", "SettleBasePlugin_2", 
        					"fi-arapcommon");
        			getPageCache().put("pendingDimField", name);
        			this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
        					ConfirmTypes.Default, new ConfirmCallBackListener("dimSettleToEntry", this));
        			return;
        		}
        		String otherKey = "onlybypaydim".equals(name) ? "prioritybypaydim" : "onlybypaydim";
        		getModel().beginInit();
        		getModel().setValue(otherKey, false);
        		getModel().endInit();
        		getView().updateView(otherKey);
        	}
        }
    }

    /**
     * 根据组织初始化的本期日期限制结算日期的最小值
     */
    public void lockSettleDate() {
        // Uses ar_init or ap_init depending on isAr. The floor is the current period date, falling
        // back to the start date when that is empty. With no org, the date control is left
        // unchanged.
        IDataModel m = getModel();
    	boolean isAr = isAr();
    	InitHelper init = null;
    	DynamicObject org = (DynamicObject) m.getValue("org");
    	if(org != null) {
        	if(isAr) {
        		init = new InitHelper(org.getLong("id"), "ar_init");
        	} else {
        		init =new InitHelper(org.getLong("id"), "ap_init");
        	}
        	
        	// 获取最小日期。getCurrentDate 本期日期（最小日期）
        	Date currentDate = init.getCurrentDate();
        	
        	// 本期日期为空时取启用日期
        	if(ObjectUtils.isEmpty(currentDate)) {
        		currentDate = init.getStartDate();
        	}
        	
        	DateTimeEdit settledate = this.getControl("settledate");
        	settledate.setMinDate(currentDate);
    	}
    }
    
    /**
     * 根据指定的单据加载过滤网格字段数据
     */
    private void initFilterGrid(String controlName, String entityNumber, boolean isMian) {
    	// Existing rows are cleared first, so conditions built for another relation's entity do
    	// not stay on the grid. Missing metadata throws KDException, which stops the page from
    	// binding.
    	FilterGrid filterGrid = this.getControl(controlName);
    	FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
    	filterCondition.getFilterRow().clear();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (entityType == null) {
        	throw new KDException(BosErrorCode.metaNotFound, ResManager.loadKDString("实体对象为空，页面初始化失败。", "ManualSettleBasePlugin_6", "fi-arapcommon"));
        } else {
        	filterGrid.setEntityNumber(entityType.getName());
        	filterGrid.getEntityNumber();
        	Label nameLabel;
        	// The main grid always takes its filterable fields from the main provider. The
        	// assisting grid takes them from its provider except for liquidation entities, and
        	// each side's label shows the entity's display name.
        	if(isMian) {
        		nameLabel = ((Label) this.getControl("mainnamelabel"));
        		filterGrid.setFilterFieldKeys(getMainProvider().getFilterFieldKeys());
        	} else {
        		nameLabel = ((Label) this.getControl("asstnamelabel"));
        		if(!entityNumber.equals("ar_liquidation") && !entityNumber.equals("ap_liquidation")) {
            		filterGrid.setFilterFieldKeys(getAsstProvider().getFilterFieldKeys());
        		}
        	}
        	nameLabel.setText(entityType.getDisplayName().toString());
        }
    }

    protected void fillAsstGrid() {
        //设置金额列的列头
        EntryGrid grid = getView().getControl("asstbill");
        // The provider decides the amount column caption. It is set on both amount columns of the
        // grid.
        LocaleString  amtColumnName = getAsstProvider().getAmtColumnName();
        grid.setColumnProperty("asst_amount", "header",amtColumnName);
        grid.setColumnProperty("asst_e_amount", "header",amtColumnName);
        //控制辅助方额外的显示列
        ManualSettleExtColumnHelper.visibleAllExtColumns(getView(), false);
        IManualSettleBillProvider provider = getAsstProvider();
        Map<String, SettleExtDataListKeyVO> extMap = provider.getExtListInfo(isTotalDisplay(), false);
        extMap.forEach((k, v) -> {
            //设置字段列头
            grid.setColumnProperty(k, "header",
                    new LocaleString(ResManager.loadKDString(v.getSettleBillKeyName(), "ManualSettleBasePlugin_7", "fi-arapcommon")));
            //设置显示字段
            this.getView().setVisible(Boolean.TRUE, k);
        });

        //隐藏物料、费用项和计划到期日列
        this.getView().setVisible(Boolean.FALSE, "asst_material","asst_expenseitem","asst_planduedate");
        // Entry display shows either material and expense item, or plan due date, depending on the
        // assisting side's settle parameter. Under ARAPSETTLE that side is payables and uses the
        // AP parameter; under APARSETTLE it uses the AR parameter; any other relation uses the
        // form's settleparam. A value of 1 selects material. Total display hides all three
        // columns.
        if (!isTotalDisplay()) {
            // 是否按物料结算
            boolean asstIsMaterial = false;
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            String settleRelation = (String) this.getModel().getValue("settlerelation");
            //ARAPSETTLE, // 应收结算应付
            if(SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
                if (org != null) {
                    // 辅助方为应付，取应付的结算参数
                    int asstSettleParam = ArApHelper.getApSettleParam(org.getLong("id"));
                    if(asstSettleParam == 1) {
                        asstIsMaterial = true;
                    }
                }
            //APARSETTLE, // 应付结算应收
            } else if(SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
                // 辅助方为应收，取应收的结算参数
                if (org != null) {
                    int asstSettleParam = ArApHelper.getArSettleParam(org.getLong("id"));
                    if(asstSettleParam == 1) {
                        asstIsMaterial = true;
                    }
                }
            } else {
                //结算参数为1时按物料结算
                int settleEntryParam = getSettleEntryParam();
                if(settleEntryParam == 1) {
                    asstIsMaterial = true;
                }
            }
            if (asstIsMaterial) {
                this.getView().setVisible(Boolean.TRUE, "asst_material","asst_expenseitem");
            } else {
                this.getView().setVisible(Boolean.TRUE, "asst_planduedate");
            }
        }

        // Rows are replaced in bulk. beginInit/endInit keeps batchCreateNewEntryRow from firing
        // propertyChanged for each cell, and updateView then sends the new rows to the client.
        this.getModel().deleteEntryData("asstbill");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = getAsstSetter();
        fillAsstVSData(vs);
        model.batchCreateNewEntryRow("asstbill", vs);
        model.endInit();
        getView().updateView("asstbill");
    }

    protected void fillAsstVSData(TableValueSetter vs) {
        // The assisting filter grid's conditions become the query filter. A query exception is
        // shown as a tip and leaves the grid empty, and a null or empty result adds no rows.
        QFilter gridFilter = getFilterGridValue("asstfiltergrid");
        IManualSettleBillProvider asstBillProvider = getAsstProvider();
        try {
        	List<Object[]> asstRows = asstBillProvider.getBillDataRows(isTotalDisplay(), gridFilter);
        	if(asstRows != null && asstRows.size() > 0) {
        		for (Object[] row : asstRows) {
        			vs.addRow(row);
        		}
        	}
		} catch (ManaulSettleQueryException e) {
			this.getView().showTipNotification(e.getMessage());
		}
    }

    protected void fillMainGrid() {
        this.getModel().deleteEntryData("mainbill");
        //设置金额列的列头
        EntryGrid grid = getView().getControl("mainbill");
        // Same layout steps as the assisting grid. The main side always uses the form's own
        // settleparam to choose between the material columns and the plan due date column.
        LocaleString amtColumnName = getMainProvider().getAmtColumnName();
        grid.setColumnProperty("pricetaxtotal", "header",amtColumnName);
        grid.setColumnProperty("e_pricetaxtotal", "header",amtColumnName);
        //控制主方额外的显示列
        ManualSettleExtColumnHelper.visibleAllExtColumns(getView(), true);
        IManualSettleBillProvider provider = getMainProvider();
        Map<String, SettleExtDataListKeyVO> extMap = provider.getExtListInfo(isTotalDisplay(), true);
        extMap.forEach((k, v) -> {
            //设置字段列头
            grid.setColumnProperty(k, "header", new LocaleString(ResManager.loadKDString(v.getSettleBillKeyName(), "ManualSettleBasePlugin_7", "fi-arapcommon")));
            //设置显示字段
            this.getView().setVisible(Boolean.TRUE, k);
        });

        //隐藏物料、费用项和计划到期日列
        this.getView().setVisible(Boolean.FALSE, "material","expenseitem", "planduedate");
        if(!isTotalDisplay()) {
            boolean isMaterial = false;
            //结算参数为1时按物料结算
            int settleEntryParam = getSettleEntryParam();
            if(settleEntryParam == 1) {
                isMaterial = true;
            }
            if (isMaterial) {
                this.getView().setVisible(Boolean.TRUE, "material","expenseitem");
            } else {
                this.getView().setVisible(Boolean.TRUE, "planduedate");
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = getMainSetter();
        fillMainVSData(vs);
        model.batchCreateNewEntryRow("mainbill", vs);
        model.endInit();
        getView().updateView("mainbill");
    }

    protected void fillMainVSData(TableValueSetter vs) {
        // The main filter grid's conditions become the query filter. Errors and empty results are
        // handled as on the assisting side.
        QFilter gridFilter = getFilterGridValue("mainfiltergrid");
        IManualSettleBillProvider mainBillProvider = getMainProvider();
        try {
            List<Object[]> mainRows = mainBillProvider.getBillDataRows(isTotalDisplay(), gridFilter);
            if(mainRows != null && mainRows.size() > 0) {
                for(Object[] row : mainRows) {
                    vs.addRow(row);
                }
            }
        }catch (ManaulSettleQueryException e){
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 根据过滤表单标识获取过滤数据
     */
    protected QFilter getFilterGridValue(String key) {
        // Builds a QFilter from the grid's current condition against the metadata of the entity
        // the grid was set to by initFilterGrid. The builder is given the view's time and user
        // services before buildFilter runs.
        FilterGrid filterGrid = getControl(key);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        filterBuilder.setTimeService(getView().getService(ITimeService.class));
        filterBuilder.setUserService(getView().getService(IUserService.class));
        filterBuilder.buildFilter(false);
        QFilter filter = filterBuilder.getQFilter();
        return filter;
    }

    protected void settle() {
        //添加增值套件校验
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("dhc".equalsIgnoreCase(appId)) {
            String formId = this.getView().getFormShowParameter().getFormId();
            String entityName = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            String mainAppId = isAr() ? "/BBRH+122=39" : "+HKZHSKFXOX";
            LicenseCheckResult checkResult = ArApLicenseServiceHelper.check(mainAppId, entityName);
            if (!checkResult.getHasLicense()) {
                this.getView().showErrorNotification(checkResult.getMsg());
                return;
            }
        }
        
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(org ==null) {
			this.getView().showTipNotification(ResManager.loadKDString("结算组织条件不能为空。", "ManualSettleBasePlugin_2", "fi-arapcommon"));
			return;
        }
        
		if(!orgIsfinishinit(org.getLong("id"))) {
			this.getView().showTipNotification(ResManager.loadKDString("结算组织未进行“结束初始化”。", "ManualSettleBasePlugin_8", "fi-arapcommon"));
			return;
		}
		
		// The app code passed to the permission check is "ar" when the form's entity name contains
		// "ar" anywhere, otherwise "ap".
		if(!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), getModel().getDataEntityType().getName().contains("ar")? "ar":"ap", getModel().getDataEntityType().getName(), PERMISSION_SETTLE)) {
			this.getView().showTipNotification(ResManager.loadKDString("很抱歉，您没有手工结算的“结算”权限，请联系管理员。", "ManualSettleBasePlugin_9", "fi-arapcommon"));
			return;
		}

        if(!verify()) {
            return;
        }
        
        long startTime = System.currentTimeMillis();
        EntryGrid mainGrid = (EntryGrid) this.getControl("mainbill");
        int[] mainSelectRows = mainGrid.getSelectRows();
        EntryGrid asstGrid = (EntryGrid) this.getControl("asstbill");
        int[] asstSelectRows = asstGrid.getSelectRows();
        
        // Selected rows are captured once, together with their distinct bill ids. Several entry
        // rows of one bill add a single id.
        Set<Long> mainBillIds = new HashSet<>(mainSelectRows.length);
        DynamicObject[] mainRows = new DynamicObject[mainSelectRows.length];
        for (int i = 0; i < mainSelectRows.length; i++) {
            DynamicObject mainRow = this.getModel().getEntryRowEntity("mainbill", mainSelectRows[i]);
            mainRows[i] = mainRow;
            mainBillIds.add((mainRow.getLong("id")));
        }

        Set<Long> asstBillIds = new HashSet<>(asstSelectRows.length);
        DynamicObject[] asstRows = new DynamicObject[asstSelectRows.length];
        for (int i = 0; i < asstSelectRows.length; i++) {
            DynamicObject asstRow = this.getModel().getEntryRowEntity("asstbill", asstSelectRows[i]);
            asstRows[i] = asstRow;
            asstBillIds.add((asstRow.getLong("asst_id")));
        }
        
        // Set one second before now. After the transaction it is the lower bound for finding the
        // settle sequences and the records this run created.
        Date createTime = new Date(System.currentTimeMillis() - 1000);
        
        // Everything from building the parameters to manualSettle runs in one "manualsettle"
        // transaction. Any Throwable marks it for rollback, shows its message and returns, so the
        // grids keep their rows and selection. The mutex is released in finally, whether the
        // settle failed or not.
        try (TXHandle tx = TX.required("manualsettle")) {
        	try {
        		Object newValue = getModel().getValue("settledate");
        		ManualSettleParam param = new ManualSettleParam();
        		if (!ObjectUtils.isEmpty(newValue)) {
        			param.setSettleDate((Date) newValue);
        		}
        		param.setOrgPk(org.getPkValue());
        		param.setSingleSettle(isSingleSettle);
        		param.setTotal(isTotalDisplay());
        		boolean settleSelfFirst = (Boolean) getModel().getValue("settleselffirst");
        		param.setSettleSelfFirst(settleSelfFirst);
        		
        		param.setSettleEntryParam(getSettleEntryParam());
        		// matchcondition feeds two flags: "diffcurrency" turns on cross-currency settling,
        		// and "asstandcur" requires the same counterparty and currency.
        		Object matchCondition = getModel().getValue("matchcondition");
        		param.setDiffCurrencySettle("diffcurrency".equals(matchCondition));
        		param.setAsstAndCurSame("asstandcur".equals(matchCondition));
        		setDimSettleParam(param);
        		IManualSettleService manualService = getService();
                // 校验主方收付款单是否存在未完成的事务
        		String mainEntity = this.getPageCache().get("mainEntity");
                if("cas_paybill".equals(mainEntity)) {
					TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(mainBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
				} else if("cas_recbill".equals(mainEntity)) {
					TxSettleServiceHelper.validateRecBillIsExistUnfinishedTx(mainBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
				}
                String asstEntity = this.getPageCache().get("asstEntity");
                // 校验辅助方收付款单是否存在未完成的事务
                if("cas_paybill".equals(asstEntity)) {
                    TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(asstBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
                } else if("cas_recbill".equals(asstEntity)) {
                    TxSettleServiceHelper.validateRecBillIsExistUnfinishedTx(asstBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
                }
                // The mutex on both sides' bill ids is taken inside the transaction, just before
                // the service call.
                addSettleLockCtrl(mainRows, asstRows);
				manualService.manualSettle(mainRows, asstRows, param);
		    } catch (Throwable e) {
		    	// 正常抛异常回滚事务，后续关闭事务不会提交
		    	tx.markRollback();
		    	getView().showErrorNotification(e.getMessage());
		    	return;
	        } finally {
	        	// 释放结算互斥锁
	        	CommonSettleServiceHelper.settleReleaseMutexCtrl();
	        }
		}
    	// Reached only after a committed settle. Metrics are sent, and the settle sequences found
    	// for all involved bills since createTime are cached as JSON for viewcurrent.
    	recordSettleMetrics(mainSelectRows.length, asstSelectRows.length, startTime);
    	
    	Set<Long> billIds = new HashSet<>(mainSelectRows.length);
    	billIds.addAll(mainBillIds);
    	billIds.addAll(asstBillIds);
    	Set<Long> settleSeqs = CommonSettleServiceHelper.getSettleSeqs(billIds, createTime);
		if(EmptyUtils.isNotEmpty(settleSeqs)) {
			getPageCache().put("settleseq", SerializationUtils.toJsonString(settleSeqs));
		}
    	
	    // The grids are refilled, so settled amounts drop out of the unsettled rows, and
	    // viewcurrent becomes available.
	    fillMainGrid();
	    if (isLoadAsstInfo()) {
    		fillAsstGrid();
    	}
	      
	    this.getView().setVisible(Boolean.FALSE, AMOUNT_SUMMARYS);
	      
	    this.getView().setVisible(Boolean.TRUE, "viewcurrent");
	    // Counts the records in ap_settlerecord for the org id cached under "org", the sequences
	    // just found and createTime, and shows that count in the success message. "org" is written
	    // by reload, which must run before there are rows to settle.
	    DataSet settlerecord = QueryServiceHelper.queryDataSet("settlerecord", "ap_settlerecord", "count(1)",
	    			new  QFilter[]{
	    				new QFilter("org", "=", Long.parseLong(getPageCache().get("org"))),
	    				new QFilter("settleseq", "in", settleSeqs),
	    				new QFilter("createtime", ">=", createTime)
	    			},
	    			null);
        try {
            this.getView().showSuccessNotification(ResManager.loadKDString("本次结算完成，共生成%s条结算记录。", "ManualSettleBasePlugin_10", "fi-arapcommon",
            		settlerecord.next().getInteger("count(1)")));
        } finally {
            settlerecord.close();
        }
    }

    /**
     * 上报手工结算指标数据
     */
	protected void recordSettleMetrics(int mainCount, int asstCount, long startTime) {
		// Elapsed time is measured from the timestamp taken just after verify passed. The app tag
		// follows the same "ar"-in-entity-name test used for permissions.
		String settleRelation = (String) getModel().getValue("settlerelation");
    	String mainEntity = this.getPageCache().get("mainEntity");
    	String asstEntity = this.getPageCache().get("asstEntity");
    	String app = this.getModel().getDataEntityType().getName().contains("ar")?"ar":"ap";
    	SettleBizMetricsHelper.settleMetrics("fi_arap_manual_settle", settleRelation, mainEntity, asstEntity, mainCount, asstCount, 
    			System.currentTimeMillis()-startTime, app);
	}
    
    protected boolean verify() {
    	
    	EntryGrid mainGrid = (EntryGrid) this.getControl("mainbill");
        int[] mainSelectRows = mainGrid.getSelectRows();
        EntryGrid asstGrid = (EntryGrid) this.getControl("asstbill");
        int[] asstSelectRows = asstGrid.getSelectRows();
    	
    	Object matchCondition = getModel().getValue("matchcondition");
    	
    	// Both sides need at least one selected row; nothing further is checked otherwise.
    	if(mainSelectRows.length == 0 || asstSelectRows.length == 0) {
    		this.getView().showTipNotification(ResManager.loadKDString("请先选择主方和辅助方需要执行结算的数据。", "ManualSettleBasePlugin_11", "fi-arapcommon"));
			return false;
    	}
        if (mainSelectRows.length == 0 && asstSelectRows.length != 0 || mainSelectRows.length != 0 && asstSelectRows.length == 0) {
            isSingleSettle = false;
        }
        String tempMainAsst = null;
        long tempCurrencyId = 0l;
        BigDecimal tempSettleAmt = BigDecimal.ZERO;
        // Counterparty grouping and per-side match flags come from SettleHelper. The maps are
        // reused for the cross-side match below.
        Map<String, List<DynamicObject>> mainSelectRowAsstList = SettleHelper.getAsstTypeToAssListMap(getModel(), true, mainSelectRows);
        boolean mainMatch = SettleHelper.isAsstMatch(getModel(), true, mainSelectRows, mainSelectRowAsstList);
        Date MaxDate = (Date) getModel().getValue("settledate");
        // The book date is considered only when the main grid has a bookdate column. The flag is
        // computed once and applied to both sides.
        boolean hasBookDateField = getMainGridFields().contains("bookdate");
        // 获取配置，是否需要校验往来户相同
    	String isMatchAsstSettle = StdConfig.get("isMatchAsstSettle");
        // 主方选择校验
        for (int i = 0; i < mainSelectRows.length; i++) {
        	DynamicObject mainRow = this.getModel().getEntryRowEntity("mainbill", mainSelectRows[i]);
			// Every selected row must pass the settle-date test. When no settle date is entered,
			// the result is ignored.
			boolean isMaxDate = compareSettleDate(MaxDate, mainRow, hasBookDateField, "bizdate", "bookdate");
			if(!isMaxDate && MaxDate != null) {
				this.getView().showTipNotification(ResManager.loadKDString("结算日期应大于等于结算双方单据记账日期或业务日期。", "ManualSettleBasePlugin_12", "fi-arapcommon"));
				return false;
			}

            String asstActName = mainRow.get("asstact") != null ? mainRow.getString("asstact.name") : mainRow.getString("asstactname");
            DynamicObject currency = mainRow.getDynamicObject("currency");
            BigDecimal settleAmt = mainRow.getBigDecimal("cursettleamt");

            long currencyId = currency.getLong("id");
            // The first row sets the reference currency and sign, and each later row must match
            // the currency and not have the opposite sign. A zero on either side passes the sign
            // test. For example, 100 then -20 is refused, while 0 then -20 passes.
            if (i == 0) {
                tempMainAsst = asstActName;
                tempCurrencyId = currencyId;
                tempSettleAmt = settleAmt;
            } else {
            	//配置不为false时，需要校验往来户相同
            	if(!mainMatch && !"false".equals(isMatchAsstSettle)) {
            		this.getView().showTipNotification(ResManager.loadKDString("主方的往来户应相同。", "ManualSettleBasePlugin_13", "fi-arapcommon"));
            		return false;
            	}
                if (tempCurrencyId != currencyId) {
                    this.getView().showTipNotification(ResManager.loadKDString("主方的币种应相同。", "ManualSettleBasePlugin_14", "fi-arapcommon"));
                    return false;
                }
                if ((tempSettleAmt.compareTo(BigDecimal.ZERO) > 0 && settleAmt.compareTo(BigDecimal.ZERO) < 0)
                        || (tempSettleAmt.compareTo(BigDecimal.ZERO) < 0 && settleAmt.compareTo(BigDecimal.ZERO) > 0)) {
                    this.getView().showTipNotification(ResManager.loadKDString("主方的本次结算金额方向应相同。", "ManualSettleBasePlugin_15", "fi-arapcommon"));
                    return false;
                }
            }

        }
        
        // 辅助方选择校验
        String tempAsst = null;
        long tempAsstCurrencyId = 0l;
        Map<String, List<DynamicObject>> asstSelectRowAsstList = SettleHelper.getAsstTypeToAssListMap(getModel(), false, asstSelectRows);
        boolean asstMatch = SettleHelper.isAsstMatch(getModel(), false, asstSelectRows, asstSelectRowAsstList);
        // Same per-row date, counterparty, currency and sign checks for the assisting side, with
        // asst_ keys.
        for (int i = 0; i < asstSelectRows.length; i++) {
            DynamicObject asstRow = this.getModel().getEntryRowEntity("asstbill", asstSelectRows[i]);
            boolean isMaxDate = compareSettleDate(MaxDate, asstRow, hasBookDateField, "asst_bizdate", "asst_bookdate");
			if(!isMaxDate && MaxDate != null) {
				this.getView().showTipNotification(ResManager.loadKDString("结算日期应大于等于结算双方单据记账日期或业务日期。", "ManualSettleBasePlugin_12", "fi-arapcommon"));
				return false;
			}
            String asstActName = asstRow.get("asst_asstact") != null ? asstRow.getString("asst_asstact.name") : asstRow.getString("asst_asstactname");
            DynamicObject currency = asstRow.getDynamicObject("asst_currency");
            BigDecimal settleAmt = asstRow.getBigDecimal("asst_cursettleamt");

            long currencyId = currency.getLong("id");
            if (i == 0) {
                tempAsst = asstActName;
                tempAsstCurrencyId = currencyId;
                tempSettleAmt = settleAmt;
            } else {
            	if(!asstMatch && !"false".equals(isMatchAsstSettle)) {
            		this.getView().showTipNotification(ResManager.loadKDString("辅方的往来户应相同。", "ManualSettleBasePlugin_16", "fi-arapcommon"));
            		return false;
            	}
            	if (tempAsstCurrencyId != currencyId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择币种相同的主方和辅助方单据。", "ManualSettleBasePlugin_17", "fi-arapcommon"));
                    return false;
                }
                if ((tempSettleAmt.compareTo(BigDecimal.ZERO) > 0 && settleAmt.compareTo(BigDecimal.ZERO) < 0)
                        || (tempSettleAmt.compareTo(BigDecimal.ZERO) < 0 && settleAmt.compareTo(BigDecimal.ZERO) > 0)) {
                    this.getView().showTipNotification(ResManager.loadKDString("辅方的本次结算金额方向应相同。", "ManualSettleBasePlugin_18", "fi-arapcommon"));
                    return false;
                }
            }
        }

        // Cross-side rules compare the first row's currency of each side; the loops above already
        // forced every row of a side to that currency. "asstandcur" needs matching counterparties
        // and currency, "bycurrency" needs equal currencies, and "diffcurrency" needs different
        // ones.
        if (!isSingleSettle) {
            boolean match = SettleHelper.isAsstMatch(getModel(), mainSelectRows, mainSelectRowAsstList, asstSelectRows, asstSelectRowAsstList);
            if ("asstandcur".equals(matchCondition) && (!match || tempCurrencyId != tempAsstCurrencyId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择往来户和币种相同的主方和辅助方单据。", "ManualSettleBasePlugin_19", "fi-arapcommon"));
                return false;
            }
            if (tempCurrencyId != tempAsstCurrencyId && "bycurrency".equals(matchCondition)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“币种”相同的主方单据和辅助方单据。", "ManualSettleBasePlugin_20", "fi-arapcommon"));
                return false;
            }
            if(tempCurrencyId == tempAsstCurrencyId && "diffcurrency".equals(matchCondition)) {
            	this.getView().showTipNotification(ResManager.loadKDString("所选主方和辅助方单据币种相同，不支持异币种结算。", "ManualSettleBasePlugin_21", "fi-arapcommon"));
            	return false;
            }
        }

        // Totals of the entered settle amounts per side, read again from the model for the
        // selected rows.
        BigDecimal mainSettleAmt = BigDecimal.ZERO;
        BigDecimal asstSettleAmt = BigDecimal.ZERO;
        for (int i = 0; i < mainSelectRows.length; i++) {
            BigDecimal curSettleAmt = (BigDecimal) this.getModel().getValue("cursettleamt", mainSelectRows[i]);
            mainSettleAmt = mainSettleAmt.add(curSettleAmt);

        }
        for (int i = 0; i < asstSelectRows.length; i++) {
            BigDecimal curSettleAmt = (BigDecimal) this.getModel().getValue("asst_cursettleamt", asstSelectRows[i]);
            asstSettleAmt = asstSettleAmt.add(curSettleAmt);
        }

        // Single-sided settling cannot use cross-currency matching, and both side totals must be
        // exactly zero.
        if (isSingleSettle) {
        	//单方结算不支持异币种结算
            if("diffcurrency".equals(matchCondition)) {
            	this.getView().showTipNotification(ResManager.loadKDString("请选择主方和辅助方数据进行结算。", "ManualSettleBasePlugin_22", "fi-arapcommon"));
            	return false;
            }
        	if (mainSettleAmt.compareTo(BigDecimal.ZERO) != 0 || asstSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("选择单方结算，结算金额合计应为0。", "ManualSettleBasePlugin_23", "fi-arapcommon"));
                return false;
            }
        } else {
            String settleRelation = (String)getModel().getValue("settlerelation");
            // For the relations listed in getSettleRelationsOfValidate, the two totals must have
            // the same signum. For example, main 300 against assisting -300 is refused under
            // APPAYSETTLE; self and clearing relations skip this rule.
            if (getSettleRelationsOfValidate().contains(settleRelation) && mainSettleAmt.signum() != asstSettleAmt.signum()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“金额”方向相同的主方单据和辅助方单据。", "ManualSettleBasePlugin_24", "fi-arapcommon"));
                return false;
            }
            // Unequal magnitudes outside cross-currency mode need confirmation unless the user's
            // setting hides the prompt. The prompt makes this call return false; closedCallBack
            // then caches operationConfirm and calls settle again, which passes here and clears
            // the key, so the next settle asks again.
            if (!"diffcurrency".equals(matchCondition) && mainSettleAmt.abs().compareTo(asstSettleAmt.abs()) != 0) {
                boolean manualSettleNextHideRes = getManualSettleNextHide();
                String operationConfirm = (String) getView().getPageCache().get("operationConfirm");
                // 二次确认之后，不再提示
                if(!manualSettleNextHideRes && EmptyUtils.isEmpty(operationConfirm)) {
                    String title = ResManager.loadKDString("结算双方的“本次结算金额”不相等，将按所勾选单据“本次结算金额”合计较小一方值进行结算，多选单据时按日期从小到大依次结算。是否继续？",
                            "ManualSettleBasePlugin_25", "fi-arapcommon");
                    OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(getView(), this);
                    operationConfirmHelper.openOperationConfirm(title, new ArrayList<>(1), true);
                    return false;
                }
                // 删除缓存
                getPageCache().remove("operationConfirm");
            }
        }
        
        
        // The last check is a business extension callback that can still refuse the settle.
        return BizExtendHelper.invokeBeforeSettleCallback(getView());
    }
    
    /**
     * Returns true when the settle date is on or after the business date, compared by day ignoring
     * time. Failing that, it checks the book date when the grid has one. For example, a bill dated
     * on the 10th fails for a settle date on the 9th unless its book date is on or before the 9th.
     * An empty MaxDate returns false, which callers ignore.
     */
    private boolean compareSettleDate(Date MaxDate, DynamicObject mainRow, boolean hasBoookDateField, String bizDateFiled, String bookDateFiled) {
    	if(EmptyUtils.isNotEmpty(MaxDate)) {
    		Date bizDate = mainRow.getDate(bizDateFiled);
    		if(DateUtils.getDiffDaysIgnoreTime(bizDate, MaxDate) >=0) {
    			return true;
    		} 
    		if(hasBoookDateField) {
    			Date bookDate = mainRow.getDate(bookDateFiled);
    			if(bookDate != null && DateUtils.getDiffDaysIgnoreTime(bookDate, MaxDate) >= 0) {
    				return true;
    			}
    		}
    	}
    	
    	return false;
    }

    /**
     * Reads the per-user setting for this side. Only the stored value "1" hides the unequal-amount
     * prompt.
     */
    private boolean getManualSettleNextHide() {
        //用户id
        long userId = RequestContext.get().getCurrUserId();
        String cacheKey = isAr() ? "ar_manualSettleNextHide" : "ap_manualSettleNextHide";
        //返回消息结果
        String manualSettleNextHide = UserConfigServiceHelper.getSetting(userId, cacheKey);
        if ("1".equals(manualSettleNextHide)) {
            return true;
        }
        return false;
    }

    /**
     * Dimension flags are sent only for relations that isDimSettleRelation accepts; otherwise the
     * parameter keeps its defaults. Only the current side's pair is copied, read as Boolean.TRUE
     * so a null reads as false.
     */
    protected void setDimSettleParam(ManualSettleParam param) {
		String settleRelation = (String)getModel().getValue("settlerelation");
		if(!CommonSettleServiceHelper.isDimSettleRelation(settleRelation)) {
			return;
		}
		if(isAr()) {
			// 收款为应收侧
			Object onlyVal = getModel().getValue("onlybyrecdim");
			Object priorityVal = getModel().getValue("prioritybyrecdim");
			param.setOnlyByRecDim(Boolean.TRUE.equals(onlyVal));
			param.setPriorityByRecDim(Boolean.TRUE.equals(priorityVal));
		} else {
			// 付款为应付侧
			Object onlyVal = getModel().getValue("onlybypaydim");
			Object priorityVal = getModel().getValue("prioritybypaydim");
			param.setOnlyByPayDim(Boolean.TRUE.equals(onlyVal));
			param.setPriorityByPayDim(Boolean.TRUE.equals(priorityVal));
		}
    }
    
    /**
     * Always clears the side's two boxes silently and pushes them to the client. They stay visible
     * only for dimension relations and never with cross-currency matching.
     */
    protected void refreshDimCheckboxView() {
    	String settleRelation = (String)getModel().getValue("settlerelation");
		boolean visible = CommonSettleServiceHelper.isDimSettleRelation(settleRelation);
		Object matchCondition = getModel().getValue("matchcondition");
		if("diffcurrency".equals(matchCondition)) {
			visible = false;// 不支持异币种结算
		}
    	String onlyKey = isAr() ? "onlybyrecdim" : "onlybypaydim";
    	String priorityKey = isAr() ? "prioritybyrecdim" : "prioritybypaydim";
		IFormView view = getView();
		this.getModel().beginInit();
		this.getModel().setValue(onlyKey, false);
		this.getModel().setValue(priorityKey, false);
		this.getModel().endInit();
		view.updateView(onlyKey);
		view.updateView(priorityKey);
		view.setVisible(visible, new String[] { onlyKey, priorityKey });
    }
    
    /**
     * Depends solely on getInitEntityName. The base version returns null, so this is false unless
     * a subclass returns "ar_init".
     */
    protected boolean isAr() {
    	return "ar_init".equals(getInitEntityName());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Handles only the unequal-amount confirmation. Cancelling returns no data and leaves
        // nothing cached, so no settle follows.
        String actionId = e.getActionId();
        // 二次确认返回
        if ("operationConfirm".equals(actionId) && e.getReturnData() != null) {
            // operationConfirm 存到 pageCache
            getView().getPageCache().put("operationConfirm", "ok");
            //用户id
            long userId = RequestContext.get().getCurrUserId();
            Map<Object, Object> returnData = (Map<Object, Object>) e.getReturnData();
            // Stores "1" when the user chose not to be asked again and "0" otherwise. settle is
            // re-run only if the setting was saved.
            boolean nexthide = (Boolean) returnData.get("nexthide");
            // 设置用户参数
            // value = 1 代表下次不提示，后续取消选择 value = 0；
            String cacheKey = isAr() ? "ar_manualSettleNextHide" : "ap_manualSettleNextHide";
            //返回消息结果
            boolean manualSettleNextHideRes = UserConfigServiceHelper.setSetting(userId, cacheKey, nexthide ? "1" : "0");
            if (manualSettleNextHideRes) {
                // 重新触发一次执行结算 settle()
                settle();
            }
        }
    }

    protected void calCurSettleAmt(EntryGrid entryGrid, String summaryKey, String currencyKey, String curSettleAmtKey) {
        // Sums the selected rows' settle amounts, rounding half up to the row currency's precision
        // after each addition. The last row's currency supplies the sign and the precision used in
        // the text. With no selected rows, the label is hidden.
        int[] selectRowIndexs = entryGrid.getSelectRows();
        if (selectRowIndexs.length > 0) {
            this.getView().setVisible(Boolean.TRUE, summaryKey);
            BigDecimal totalAmt = BigDecimal.ZERO;
            DynamicObject currency = this.getModel().getEntryRowEntity(entryGrid.getEntryKey(), selectRowIndexs[0]).getDynamicObject(currencyKey);
            for (int i = 0; i < selectRowIndexs.length; i++) {
                DynamicObject row = this.getModel().getEntryRowEntity(entryGrid.getEntryKey(), selectRowIndexs[i]);
                currency = row.getDynamicObject(currencyKey);
                totalAmt = totalAmt.add(row.getBigDecimal(curSettleAmtKey));
                totalAmt = totalAmt.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
            }
            // 结算金额合计：￥0.01
            int amtprecision = currency.getInt("amtprecision");
            // The pattern gets one '0' per decimal place. For example, precision 2 gives
            // "###,###,###,###.00", so a total of 1234.5 shows as "1,234.50" after the currency
            // sign.
            StringBuilder formatSB = new StringBuilder();
            formatSB.append("###,###,###,###.");
            for(int i = 0; i < amtprecision; i++) formatSB.append('0');
            DecimalFormat format = new DecimalFormat(formatSB.toString());
            Label summary = this.getControl(summaryKey);
            summary.setText(String.format(ResManager.loadKDString("本次结算金额合计：%1$s%2$s。", "ManualSettleBasePlugin_26", "fi-arapcommon"),
            		currency.getString("sign"), format.format(totalAmt)));
        } else {
        	this.getView().setVisible(Boolean.FALSE, summaryKey);
        }
    }
    
    /**
     * 返回是否整单显示
     */
    protected boolean isTotalDisplay() {
        // Only the exact value "total" counts as whole-bill display. Any other value, including
        // none, means entry display.
        String pageDisplay = (String) this.getModel().getValue("pagedisplay");
        boolean isTotalDisplay = "total".equals(pageDisplay);
        return isTotalDisplay;
    }

    /**
	 * 是否勾选了按收款或付款维度结算（仅按、优先）
	 */
	private boolean isDimSettleChecked() {
		// True when either the "only" or the "priority" box of the current side is ticked.
		if(isAr()) {
			boolean onlyRec = Boolean.TRUE.equals(this.getModel().getValue("onlybyrecdim"));
	    	boolean priorityRec = Boolean.TRUE.equals(this.getModel().getValue("prioritybyrecdim"));
	    	return onlyRec || priorityRec;
		} else {
			boolean onlyPay = Boolean.TRUE.equals(this.getModel().getValue("onlybypaydim"));
	    	boolean priorityPay = Boolean.TRUE.equals(this.getModel().getValue("prioritybypaydim"));
	    	return onlyPay || priorityPay;
		}
	}
	
	/**
	 * 重新查询并加载主方和辅助方数据
	 */
	protected void reload() {
		// Needs an org whose initialization is finished. The org id is cached as "org", a separate
		// key from orgId, which viewhistory, viewcurrent and settle's record count read.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("结算组织条件不能为空。", "ManualSettleBasePlugin_2", "fi-arapcommon"));
			return;
		}
		if(!orgIsfinishinit(org.getLong("id"))) {
			this.getView().showTipNotification(ResManager.loadKDString("结算组织未进行“结束初始化”。", "ManualSettleBasePlugin_8", "fi-arapcommon"));
			return;
		}
		//缓存组织id
		getPageCache().put("org", org.getPkValue().toString());
		// 收起过滤面板
		Container queryPanel = this.getControl("querypanel");
		// The query panel collapses, and the grid panels open before both grids are refilled. The
		// totals are hidden because the new rows have no selection.
		queryPanel.setCollapse(true);
		// 显示工具栏和分录面板
		this.getView().setVisible(Boolean.TRUE, "toolbarpanel", "gridpanel");
        // 展开主方和辅助方面板
        Container mainBillPanel = this.getControl("adv_mainbill");
        mainBillPanel.setCollapse(false);
        Container asstBillPanel = this.getControl("adv_asstbill");
        asstBillPanel.setCollapse(false);
		fillMainGrid();
		if (isLoadAsstInfo()) {
    		fillAsstGrid();
    	}
		this.getView().setVisible(Boolean.FALSE, AMOUNT_SUMMARYS);
	}

    /**
     * 结算校验的结算关系
     */
    private List<String> getSettleRelationsOfValidate() {
        // Relations for which verify requires both side totals to share a sign. Self-settling,
        // clearing, APRECSETTLE and ARPAYSETTLE are not listed.
        List<String> settleRelations = new ArrayList<>(7);
        // 应付结算付款
        settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
        // 应付冲应收
        settleRelations.add(SettleRelationEnum.APARSETTLE.getValue());
        // 应收冲应付
        settleRelations.add(SettleRelationEnum.ARAPSETTLE.getValue());
        // 收款冲付款
        settleRelations.add(SettleRelationEnum.RECPAYSETTLE.getValue());
        // 付款冲收款
        settleRelations.add(SettleRelationEnum.PAYRECSETTLE.getValue());
        // 应收结算收款
        settleRelations.add(SettleRelationEnum.RECSETTLE.getValue());
        // 坏账收回
        settleRelations.add(SettleRelationEnum.BADDEBTRECOVERY.getValue());
        return settleRelations;
    }

    /**
     * 缓存主方实体和辅助方实体标识到页面缓存，便于使用
     */
    protected void cacheEntityNum() {
        // Maps the relation to the entities of its two sides. For example, ARAPSETTLE gives main
        // ar_finarbill and assisting ap_finapbill, and the clearing relations put a liquidation
        // entity on the assisting side. An unknown or empty relation leaves the previous keys in
        // place.
        String settleRelation = (String)getModel().getValue("settlerelation");
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "ap_finapbill");
            getPageCache().put("asstEntity", "cas_paybill");
        } else if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "ar_finarbill");
            getPageCache().put("asstEntity", "cas_recbill");
        } else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "ap_finapbill");
            getPageCache().put("asstEntity", "ar_finarbill");
        } else if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "ar_finarbill");
            getPageCache().put("asstEntity", "ap_finapbill");
        } else if (SettleRelationEnum.BADDEBTRECOVERY.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "ar_baddebtlossbill");
            getPageCache().put("asstEntity", "cas_recbill");
        } else if (SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "cas_recbill");
            getPageCache().put("asstEntity", "cas_paybill");
        } else if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "cas_paybill");
            getPageCache().put("asstEntity", "cas_recbill");
        } else if (SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {// 应付结算收款
            getPageCache().put("mainEntity", "ap_finapbill");
            getPageCache().put("asstEntity", "cas_recbill");
        } else if (SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation)) {// 应收结算付款
            getPageCache().put("mainEntity", "ar_finarbill");
            getPageCache().put("asstEntity", "cas_paybill");
        }  else if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)){// 应付单自身结算
            getPageCache().put("mainEntity", "ap_finapbill");
            getPageCache().put("asstEntity", "ap_finapbill");
        }  else if (SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)){ // 付款单自身结算
            getPageCache().put("mainEntity", "cas_paybill");
            getPageCache().put("asstEntity", "cas_paybill");
        } else if (SettleRelationEnum.ARSELF.getValue().equals(settleRelation)){// 应收单自身结算
            getPageCache().put("mainEntity", "ar_finarbill");
            getPageCache().put("asstEntity", "ar_finarbill");
        } else if (SettleRelationEnum.RECSELF.getValue().equals(settleRelation)){ // 收款单自身结算
            getPageCache().put("mainEntity", "cas_recbill");
            getPageCache().put("asstEntity", "cas_recbill");
        }  else if (SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(settleRelation)){ // 收款单清理
            getPageCache().put("mainEntity", "cas_recbill");
            getPageCache().put("asstEntity", "ar_liquidation");
        }  else if (SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(settleRelation)){ // 付款单清理
            getPageCache().put("mainEntity", "cas_paybill");
            getPageCache().put("asstEntity", "ap_liquidation");
        }
    }

    /**
     * 设置默认的过滤值
     */
    protected void setDefaultFilterValue() {
        // 由数据提供者返回主方和辅助方的默认过滤条件
        FilterGrid mainFilterGrid = this.getControl("mainfiltergrid");
        // The providers are built from the current org, relation and display mode, so this must
        // run after any of those changes.
        FilterCondition mainFilter = getMainProvider().getDefaultFilter();
        mainFilterGrid.SetValue(mainFilter);

        if(isLoadAsstInfo()) {
            FilterGrid asstFilterGrid = this.getControl("asstfiltergrid");
            FilterCondition asstFilter = getAsstProvider().getDefaultFilter();
            asstFilterGrid.SetValue(asstFilter);
        }
    }

    /**
     * 返回有权限且已初始化的组织ID
     */
    protected abstract List<Long> getOrgIdList();

    /**
     * 手工结算生成的结算记录标识
     */
    protected abstract String getSettleRecordEntity();

    /**
     * 返回当前手工结算对应的执行结算服务
     */
    protected abstract IManualSettleService getService();

    /**
     * 返回主方的TableValueSetter对象
     */
    protected TableValueSetter getMainSetter(){
        // Columns follow getMainGridFields. Each Object[] row from the provider fills these fields
        // by position.
        TableValueSetter vs = new TableValueSetter();
        List<String> mainGridFields = getMainGridFields();
        for(String fieldkey : mainGridFields) {
            vs.addField(fieldkey);
        }
        return vs;
    }
    /**
     * 返回辅助方的TableValueSetter对象
     */
    protected TableValueSetter getAsstSetter(){
        TableValueSetter vs = new TableValueSetter();
        List<String> asstGridFields = getAsstGridFields();
        for(String fieldkey : asstGridFields) {
            vs.addField(fieldkey);
        }
        return vs;
    }

    /**
     * 返回主方分录的字段标识
     */
    protected List<String> getMainGridFields() {
        // Built once from the grid's field edits and reused for the plugin's lifetime. The
        // capacity of 64 is only an initial size.
        if (mainListFields == null) {
            mainListFields = new ArrayList<>(64);
            EntryGrid gmainGridrid = this.getControl("mainbill");
            List<FieldEdit> fieldEdits = gmainGridrid.getFieldEdits();
            for (FieldEdit field : fieldEdits) {
                mainListFields.add(field.getKey());
            }
        }
        return mainListFields;
    }

    /**
     * 返回辅助方分录的字段标识
     */
    protected List<String> getAsstGridFields() {
        if (asstListFields == null) {
            asstListFields = new ArrayList<>(64);
            EntryGrid gmainGridrid = this.getControl("asstbill");
            List<FieldEdit> fieldEdits = gmainGridrid.getFieldEdits();
            for (FieldEdit field : fieldEdits) {
                asstListFields.add(field.getKey());
            }
        }
        return asstListFields;
    }

    /**
     * 返回主方数据提供者对象
     */
    protected IManualSettleBillProvider getMainProvider() {
        // With no fixed provider set, each call builds one from a fresh ManualProviderParam marked
        // as the main side.
        if(mainProvider == null) {
            ManualProviderParam param = getManualProviderParam();
            param.setMain(true);
            return ManualSettleBillProviderFactory.getMainBillProvider(param);
        } else {
            return mainProvider;
        }
    }

    /**
     * 返回辅方数据提供者对象
     */
    protected  IManualSettleBillProvider getAsstProvider() {
        // Same rule as the main provider, marked as the assisting side.
        if(asstProvider == null) {
            ManualProviderParam param = getManualProviderParam();
            param.setMain(false);
            return ManualSettleBillProviderFactory.getAsstBillProvider(param);
        } else {
            return asstProvider;
        }
    }

    /**
     * 返回结算参数 settleparam
     */
    protected int getSettleEntryParam() {
        // settleparam holds a numeric string. An empty or non-numeric value makes Integer.parseInt
        // throw NumberFormatException.
        String settleEntryParam = (String) this.getModel().getValue("settleparam");
        return Integer.parseInt(settleEntryParam);
    }

    /**
     * 获取是否提交系统结算参数
     */
    protected boolean getSubmitSettleParam() {
    	// Starts from the cached "submitsettle" value, or false. For APPAYSETTLE and RECSETTLE
    	// with an org, the organization's ap_016 or ar_016 system parameter replaces it.
    	boolean flag = false;
    	String submitSettle = getPageCache().get("submitsettle");
    	if(!ObjectUtils.isEmpty(submitSettle)) {
    		flag = Boolean.parseBoolean(submitSettle);
    	}
    	String settleRelation = (String) this.getModel().getValue("settlerelation");
    	if(SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
    		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
    		if(org != null) {
    			flag = SystemParameterHelper.getAPBooleanParam(org.getLong("id"), "ap_016");
    		}
    	} else if(SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
    		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
    		if(org != null) {
    			flag = SystemParameterHelper.getARBooleanParam(org.getLong("id"), "ar_016");
    		}
    	}
    	return flag;
    }

    /**
     * 构造数据提供者参数
     */
    protected ManualProviderParam getManualProviderParam() {
        // Org, relation, counterparty value, display mode and the main field list are copied from
        // the form. The org pk is null when no org is chosen.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject asstact = (DynamicObject)this.getModel().getValue("asstactvalue");
        String settleRelation = (String)this.getModel().getValue("settlerelation");
        ManualProviderParam param = new ManualProviderParam();
        //设置组织pk
        param.setOrgPk(org==null ? org : org.getPkValue());
        //设置结算关系
        param.setSettleRelation(settleRelation);
        //设置主方字段Key
        param.setFields(getMainGridFields());
        //设置主方子分录设置
        param.setSettleEntryParam(getSettleEntryParam());
        // 辅助方结算参数
        int asstSettleParam = 0;
        //ARAPSETTLE, // 应收结算应付
        if(SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
            if (org != null) {
                //辅助方为应付，取应付的结算参数
                asstSettleParam = ArApHelper.getApSettleParam(org.getLong("id"));
                param.setAsstSettleEntryParam(asstSettleParam);
            }
        //APARSETTLE, // 应付结算应收
        } else if(SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            if (org != null) {
                // 辅助方为应收，取应收的结算参数
                asstSettleParam = ArApHelper.getArSettleParam(org.getLong("id"));
                param.setAsstSettleEntryParam(asstSettleParam);
            }
        }
        //设置往来户参数
        param.setAsstact(asstact);
        //设置提交系统结算参数
        param.setSubmitSettle(getSubmitSettleParam());
        param.setTotalDisplay(isTotalDisplay());
        // 仅显示事前单据
        String datascope = getPageCache().get("datascope");
        // Only the cached "prebill" scope turns on pre-bill-only results.
        if("prebill".equals(datascope)) {
        	param.setOnlyShowPre(true);
        }
        return param;
    }

    private void setEntryField(String entryKey, String entryFieldKey, Object value, int focusRowIndex) {
        EntryGrid entryGrid = (EntryGrid)this.getControl(entryKey);
        //记录当前选中行
        int[] selectRowIndexs = entryGrid.getSelectRows();
        //在值更新事件中再次赋值，用beginInit()和endInit()避免再次触发值更新事件
        getModel().beginInit();
        this.getModel().setValue(entryFieldKey, value, focusRowIndex);
        this.getModel().endInit();
        this.getView().updateView(entryKey, focusRowIndex);
        entryGrid.selectRows(selectRowIndexs, focusRowIndex);
    }

    /**
     * 判断是否进行“结束初始化”
     */
    private boolean orgIsfinishinit(long orgId) {
        // Finished means an ar_init or ap_init record exists with isfinishinit true for this org.
        // The table follows the form entity name's "ar" test, not isAr.
        String entityName = getModel().getDataEntityType().getName().contains("ar")? "ar_init" : "ap_init";
        DynamicObject initOrg = BusinessDataServiceHelper.loadSingle(entityName, "id,org",
                                                                       new QFilter[] { new QFilter("isfinishinit", "=", Boolean.TRUE),
                                                                                       new QFilter("org", "=", orgId) });
        if(initOrg == null) {
            return false;
        }
        return true;
    }

    /**
     * 添加结算互斥锁，需要在结算事务中调用
     */
    protected void addSettleLockCtrl(DynamicObject[] mainRows, DynamicObject[] asstRows) {
        // Nothing is locked when either side has no rows or the cached entity keys are missing.
        // The lock covers distinct bill ids, not entry rows.
        if(mainRows == null || asstRows == null || mainRows.length ==0 || asstRows.length == 0) {
            return;
        }
        Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
        for(DynamicObject main : mainRows) {
            mainBillIdSet.add(main.getLong("id"));
        }
        Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
        for(DynamicObject asst : asstRows) {
            asstBillIdSet.add(asst.getLong("asst_id"));
        }

        // 获取缓存的实体标识
        String mainEntity = this.getPageCache().get("mainEntity");
        String asstEntity = this.getPageCache().get("asstEntity");
        if(ObjectUtils.isEmpty(mainEntity) || ObjectUtils.isEmpty(asstEntity)) {
            return;
        }
        CommonSettleServiceHelper.settleAddMutexCtrl(mainBillIdSet, mainEntity, asstBillIdSet, asstEntity, false);

    }

    protected boolean isLoadAsstInfo(){
        //如果辅助方实体是清理，则不用加载辅助方的对象
        return !"ar_liquidation".equals(this.getPageCache().get("asstEntity")) && !"ap_liquidation".equals(this.getPageCache().get("asstEntity"));
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    	super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Only the scheme operations in schemeOpKeys go to FilterSchemeHandler, which calls back
        // into FilterSchemeCallBack.
        List<String> schemeOpKeyList = Arrays.asList(schemeOpKeys);
        if(schemeOpKeyList.contains(opKey)) {
        	FilterSchemeCallBack callBack = new FilterSchemeCallBack();
        	FilterSchemeHandler handler = new FilterSchemeHandler(opKey, callBack, getView());
        	handler.afterDoOperation();
        }
    }
    
    /**
     * Lets FilterSchemeHandler reset the filters on add and delete, and gets the current query
     * state as JSON when saving.
     */
    class FilterSchemeCallBack implements IFilterSchemeCallBack {

		@Override
		public void onAdd() {
			// A new scheme starts from the providers' defaults, with the scheme selection and name
			// cleared.
			setDefaultFilterValue();
    		IDataModel model = getModel();
        	model.setValue("schemes", null);
        	model.setValue("schemename", null);
		}

		@Override
		public String onSave() {
			IDataModel model = getModel();
			DynamicObject manualSettleData = model.getDataEntity();
			Map<String, Object> schemeMap = new HashMap<>(8);
			// The saved JSON holds org id, relation, counterparty id (null when its id reads 0)
			// and the serialized main filter. The assisting filter is added unless the relation is
			// "recclearing" or "payclearing", which have no assisting grid.
			schemeMap.put("org", manualSettleData.getLong("org.id"));
			String settleRelation = manualSettleData.getString("settlerelation");
			schemeMap.put("settlerelation", settleRelation);
			long asstactValueId = manualSettleData.getLong("asstactvalue.id");
			schemeMap.put("asstactvalue", asstactValueId == 0 ? null : asstactValueId);
			IFormView view = getView();
			FilterGrid filterGrid = ((FilterGrid) view.getControl("mainfiltergrid"));
	        FilterGrid.FilterGridState mainFilterGridState = filterGrid.getFilterGridState();// 用于接收过滤条件
	        FilterCondition mainFilter = mainFilterGridState.getFilterCondition();
	        String mainFilterStr = SerializationUtils.toJsonString(mainFilter);
	        schemeMap.put("mainfilter", mainFilterStr);
	        // 清理结算没有辅助方过滤条件
	        if ("recclearing".equals(settleRelation) 
	        		|| "payclearing".equals(settleRelation)){
	        	
	        } else {
	        	filterGrid = ((FilterGrid) view.getControl("asstfiltergrid"));
		        FilterGrid.FilterGridState asstFilterGridState = filterGrid.getFilterGridState();// 用于接收过滤条件
		        FilterCondition asstFilter = asstFilterGridState.getFilterCondition();
		        String asstFilterStr = SerializationUtils.toJsonString(asstFilter);
		        schemeMap.put("asstfilter", asstFilterStr);
	        }
	        return SerializationUtils.toJsonString(schemeMap);
		}

		@Override
		public void onDelete() {
			setDefaultFilterValue();
		}
    	
    }
    /**
     * Always opens ap_resettle as a modal form in add-new mode, whichever side this form settles.
     */
    public void openReSettlePage(){
    	FormShowParameter parameter = new FormShowParameter();
    	parameter.getOpenStyle().setShowType(ShowType.Modal);
    	parameter.setStatus(OperationStatus.ADDNEW);
    	parameter.setFormId("ap_resettle");
    	this.getView().showForm(parameter);
    }

    /**
     * The base version returns null, which makes isAr false. A subclass returns its init entity
     * name to mark the receivable side.
     */
    protected String getInitEntityName() {
        return null;
    }
}
