/*
 * Drives the settlement scheme rule form that pairs a main bill type with an associated bill type
 * and holds a filter grid for each. afterCreateNewData either reloads an edited scheme from the
 * custom parameters or fills defaults for the settle relation, and propertyChanged rebuilds bills,
 * filters and match entries whenever the relation, a bill or a date source changes. The settle
 * model and org id go into the page cache and are shared by the filter defaults, the field-key
 * swapping and the validation. On the OK button, the filters, the fixed default rows and the match
 * rules are checked before the filter JSON is written back to the tag fields.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.RPASettleSchemeDefaultValueHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * Adds to the base scheme rule plugin: which bills each settle relation offers, default filters
 * per settle model, protection of preset rows and filter rows, and the paired dimension
 * checkboxes.
 */
public class RPASettleSchemeRulePlugin extends AbstractSettleSchemeRulePlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		// The custom parameters carry the whole scheme when it is opened for editing ("oper" is
		// "modify"); otherwise only the settle model and org id are used.
		FormShowParameter showParam = this.getView().getFormShowParameter();
		Map<String, Object> customParams = showParam.getCustomParams();
		String oper = (String) customParams.get("oper");
		Object settleModelParam = customParams.get("settleModel");
		// Only an Integer settle model is stored; any other type leaves the page cache empty, so
		// getSettleModel falls back to 1.
		if (settleModelParam instanceof Integer) {
			int settleModel = (Integer) settleModelParam;
			this.setSettleModel(settleModel);
		}
		// The org id is stored before the base call, so getAsstSettleModel can read it from the
		// page cache during the rest of this method.
		if (!ObjectUtils.isEmpty(customParams.get("orgId"))) {
			String orgId = String.valueOf(customParams.get("orgId"));
			this.setOrgId(Long.valueOf(orgId));
		}
		// 公共部分
		super.afterCreateNewData(e);
		// The combo lists for both bills are narrowed to the current relation before either bill
		// value is set, so the value set next is one the combo offers.
		String settleRelation = (String) this.getModel().getValue("settlerelation");
		// 缺省主方单据
		this.initMainBillField(settleRelation);
		// 缺省关联方单据
		this.initAsstBillField(settleRelation);
		// 修改场景处理
		if ("modify".equals(oper)) {
			// Only the main bill is restored from the parameters; the associated bill, the filter
			// tags and the date sources are read from the model as they stand after the base call.
			this.getModel().setValue("asstactmatch", customParams.get("asstactmatch"));
			this.getModel().setValue("currencymatch", customParams.get("currencymatch"));
			this.getModel().setValue("mainbill", customParams.get("mainbill"));
			// 带入维度相关参数字段
			if (customParams.containsKey("onlybyrecdim")) {
				this.getModel().setValue("onlybyrecdim", customParams.get("onlybyrecdim"));
			}
			if (customParams.containsKey("prioritybyrecdim")) {
				this.getModel().setValue("prioritybyrecdim", customParams.get("prioritybyrecdim"));
			}
			if (customParams.containsKey("onlybypaydim")) {
				this.getModel().setValue("onlybypaydim", customParams.get("onlybypaydim"));
			}
			if (customParams.containsKey("prioritybypaydim")) {
				this.getModel().setValue("prioritybypaydim", customParams.get("prioritybypaydim"));
			}

			String mainEntityKey = (String) this.getModel().getValue("mainbill");
			String asstEntityKey = (String) this.getModel().getValue("asstbill");
			String mainfilterExpression = (String) this.getModel().getValue("mainfilter_tag");
			String asstfilterExpression = (String) this.getModel().getValue("asstfilter_tag");
			// Saved filter JSON may name the unlocked-amount field of the other settle model, so
			// it is rewritten for the current model before it reaches the grid.
			mainfilterExpression = this.modifyExpressionBySettleModel(mainEntityKey, mainfilterExpression, true);
			asstfilterExpression = this.modifyExpressionBySettleModel(asstEntityKey, asstfilterExpression, false);
			// Only the main grid uses the overload that also takes the relation, because of the
			// extra handling it does for "recclearing".
			this.setFilterGrid(mainEntityKey, mainfilterExpression, "mainfiltergrid", settleRelation);
			this.setFilterGrid(asstEntityKey, asstfilterExpression, "asstfiltergrid");
			// 根据匹配关系刷新拆分符的可编辑性
			int size = this.getModel().getEntryEntity("entryentity").size();
			for (int i = 0; i < size; i++) {
				String relation = (String) this.getModel().getValue("matchrelation", i);
				if ("1".equals(relation) || "2".equals(relation)) {
					this.getView().setEnable(Boolean.TRUE, i, new String[] { "splitsign" });
				} else {
					this.getView().setEnable(Boolean.FALSE, i, new String[] { "splitsign" });
				}
			}
		} else {
			// For a new scheme the relation's entity list gives the main bill at index 0 and the
			// associated bill at index 1.
			List<String> relationList = SettleRelationEnum.getEntityByRelation(settleRelation);
			String mainEntityKey = relationList.get(0);
			String asstEntityKey = relationList.get(1);
			// 缺省主方单据
			this.getModel().setValue("mainbill", mainEntityKey);
			// 缺省关联方单据
			this.getModel().setValue("asstbill", asstEntityKey);
			// 缺省主方过滤条件
			String mainDateKey = (String) this.getModel().getValue("maindatesrc");
			// The main default condition uses the main settle model, and the associated side uses
			// getAsstSettleModel, as in propertyChanged.
			int settleModel = this.getSettleModel();
			FilterCondition mainFilterCondition = RPASettleSchemeDefaultValueHelper.getDefaultFilterCondition(settleRelation, mainEntityKey, mainDateKey, true, settleModel);
			// 缺省关联方过滤条件
			String asstDateKey = (String) this.getModel().getValue("asstdatesrc");
			FilterCondition asstFilterCondition = RPASettleSchemeDefaultValueHelper.getDefaultFilterCondition(settleRelation, asstEntityKey, asstDateKey, false, this.getAsstSettleModel(settleRelation));
			this.setFilterGrid(mainEntityKey, mainFilterCondition, "mainfiltergrid");
			this.setFilterGrid(asstEntityKey, asstFilterCondition, "asstfiltergrid");
			// 缺省匹配规则
			this.setEntryValue(RPASettleSchemeDefaultValueHelper.getDefaultEntryMap(settleRelation, mainEntityKey, asstEntityKey));
		}
		// Runs for both branches, so preset rows are locked whether they came from saved data or
		// from the defaults.
		this.setEntryEnable();
		// 修改场景不重置维度参数值
		boolean isModify = "modify".equals(oper);
		// A new scheme clears both dimension checkboxes; an edited one keeps the values it was
		// just given and only has their visibility refreshed.
		this.refreshDimCheckboxView(settleRelation, !isModify);

	}

	/**
	 * 根据结算模式调整表达式
	 */
	private String modifyExpressionBySettleModel(String entityKey, String expression, boolean isMain) {
		// 如果当前是数量结算方案，把过滤中的未结算字段替换为数量方案对应字段
		boolean isMaterial = this.getSettleModel() == 1;
		if (!isMain) {
			// 关联方看结算关系
			String settleRelation = (String) this.getModel().getValue("settlerelation");
			int asstSettleModel = this.getAsstSettleModel(settleRelation);
			isMaterial = asstSettleModel == 1;
		}
		if ("ap_finapbill".equals(entityKey)) {
			// 应付
			String mKey = this.getApEntryUnLockKey(true);
			String pKey = this.getApEntryUnLockKey(false);
			// The two ifs cannot both run, because isMaterial chooses one of them; contains()
			// skips replaceAll when the key is absent.
			if (isMaterial && expression.contains(pKey)) {
				expression = expression.replaceAll(pKey, mKey);
			}
			if (!isMaterial && expression.contains(mKey)) {
				expression = expression.replaceAll(mKey, pKey);
			}
		} else if ("ar_finarbill".equals(entityKey)) {
			// 应收
			String mKey = this.getArEntryUnLockKey(true);
			String pKey = this.getArEntryUnLockKey(false);
			if (isMaterial && expression.contains(pKey)) {
				expression = expression.replaceAll(pKey, mKey);
			}
			if (!isMaterial && expression.contains(mKey)) {
				expression = expression.replaceAll(mKey, pKey);
			}
		}
		return expression;
	}

	/**
	 * Gives the unlocked-amount field key for payable bills; true selects the settle model 1
	 * field.
	 */
	protected String getApEntryUnLockKey(boolean isMaterial) {
		return isMaterial ? "unlockamt" : "unplanlockamt";
	}

	/**
	 * Receivable counterpart; both models share the same non-model-1 key as the payable side.
	 */
	protected String getArEntryUnLockKey(boolean isMaterial) {
		return isMaterial ? "e_unlockamt" : "unplanlockamt";
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// The row index of the first change is used only by the matchrelation case, to enable or
		// disable the split sign on that row.
		int currentIndex = changeData[0].getRowIndex();
		String settleRelation = (String) this.getModel().getValue("settlerelation");
		switch (propertyName) {
			// A relation change discards the entry rows and both bills, then rebuilds the main
			// side, default entries and associated side in that order. With an empty relation,
			// only the clearing and the checkbox reset happen.
			case "settlerelation":
				// 先删除明细
				this.getModel().deleteEntryData("entryentity");
				// 清空主方和关联方，缺省新的
				this.getModel().setValue("mainbill", "");
				this.getModel().setValue("asstbill", "");
				if (!StringUtils.isEmpty(settleRelation)) {
					// Only APPAYSETTLE and RECSETTLE keep their partner-match value; every other
					// relation has it forced to "0".
					if (!SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation) && !SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
						// 其他结算关系往来户匹配置0
						this.getModel().setValue("asstactmatch", "0");
					}
					// 缺省主方单据
					List<String> entitys = SettleRelationEnum.getEntityByRelation(settleRelation);
					String mainEntityKey = entitys.get(0);
					this.initMainBillField(settleRelation);
					this.getModel().setValue("mainbill", mainEntityKey);
					this.initFieldColumn(mainEntityKey, "mainfield");
					this.initDateSrc(mainEntityKey, "maindatesrc");
					// For these four liquidation and clearing relations no default entries or
					// associated bill are set up, and the checkbox refresh below is done early
					// because of the return. This matches isValidate, which skips associated-side
					// and match-rule checks for the same four.
					if (SettleRelationEnum.APLIQUIDATIONSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.ARLIQUIDATIONSETTLE.getValue().equals(settleRelation)
							|| SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(settleRelation)) {
						this.refreshDimCheckboxView(settleRelation, true);
						return;
					}
					// The default entries need both entity keys, so the associated key is taken
					// from the list before the associated bill field is filled.
					this.setEntryValue(RPASettleSchemeDefaultValueHelper.getDefaultEntryMap(settleRelation, mainEntityKey, entitys.get(1)));
					// 设置预置分录字段不可编辑
					this.setEntryEnable();
					// 缺省关联方单据
					this.initAsstBillField(settleRelation);
					String asstEntityKey = entitys.get(1);
					this.getModel().setValue("asstbill", asstEntityKey);
					this.initFieldColumn(asstEntityKey, "asstfield");
					this.initDateSrc(asstEntityKey, "asstdatesrc");
				}

				// 根据结算关系刷新维度相关参数字段的可见性并重置相关参数值
				this.refreshDimCheckboxView(settleRelation, true);
				break;
			// A main bill change rebuilds the field column, date source and default main filter
			// for that bill, and clears the existing entry rows.
			case "mainbill":
				// 主方单据变化，单据日期变化，默认必填字段，过滤条件
				String mainEntityKey1 = (String) this.getModel().getValue("mainbill");
				// An empty main bill returns before anything is deleted, so clearing the field
				// leaves the entries and filter as they are.
				if (StringUtils.isEmpty(mainEntityKey1)) {
					return;
				}
				// 先删除明细
				this.getModel().deleteEntryData("entryentity");
				this.initMainOrAsstBillEnable(mainEntityKey1, "mainbill");
				// 初始化主方字段
				this.initFieldColumn(mainEntityKey1, "mainfield");
				// 缺省单据日期
				this.initDateSrc(mainEntityKey1, "maindatesrc");
				String mainDateKey = (String) this.getModel().getValue("maindatesrc");
				// The main filter default uses the page-cache settle model, while the associated
				// side below uses getAsstSettleModel.
				FilterCondition filterCondition = RPASettleSchemeDefaultValueHelper.getDefaultFilterCondition(settleRelation, mainEntityKey1, mainDateKey, true, this.getSettleModel());
				this.setFilterGrid(mainEntityKey1, filterCondition, "mainfiltergrid");
				// 预置分录不存在时默认匹配项、匹配关系设置成预置值
				if (this.getModel().getEntryRowCount("entryentity") == 0) {
					this.setEntryValue(RPASettleSchemeDefaultValueHelper.getDefaultEntryMap(settleRelation, mainEntityKey1, (String) this.getModel().getValue("asstbill")));
					// 设置预置分录字段不可编辑
					this.setEntryEnable();
				}
				break;
			case "asstbill":
				// 关联方单据变化，单据日期变化，默认必填字段，过滤条件
				String asstEntityKey1 = (String) this.getModel().getValue("asstbill");
				if (StringUtils.isEmpty(asstEntityKey1)) {
					return;
				}
				this.getModel().deleteEntryData("entryentity");
				this.initMainOrAsstBillEnable(asstEntityKey1, "asstbill");
				this.initFieldColumn(asstEntityKey1, "asstfield");
				this.initDateSrc(asstEntityKey1, "asstdatesrc");
				String asstDateKey = (String) this.getModel().getValue("asstdatesrc");
				// For APARSETTLE and ARAPSETTLE with an org id, the associated side takes its
				// settle model from the other ledger's system parameter, so its default filter can
				// differ from the main side's.
				int asstSettleModel = this.getAsstSettleModel(settleRelation);
				FilterCondition asstFilterCondition = RPASettleSchemeDefaultValueHelper.getDefaultFilterCondition(settleRelation, asstEntityKey1, asstDateKey, false, asstSettleModel);
				this.setFilterGrid(asstEntityKey1, asstFilterCondition, "asstfiltergrid");
				// 预置分录不存在时默认匹配项、匹配关系设置成预置值
				if (this.getModel().getEntryRowCount("entryentity") == 0) {
					this.setEntryValue(RPASettleSchemeDefaultValueHelper.getDefaultEntryMap(settleRelation, (String) this.getModel().getValue("mainbill"), asstEntityKey1));
					// 设置预置分录字段不可编辑
					setEntryEnable();
				}
				break;
			case "matchrelation":
				// 匹配关系 只有1，2可编辑
				String relation = (String) this.getModel().getValue("matchrelation");
				if ("1".equals(relation) || "2".equals(relation)) {
					this.getView().setEnable(Boolean.TRUE, currentIndex, new String[] { "splitsign" });
				} else {
					this.getView().setEnable(Boolean.FALSE, currentIndex, new String[] { "splitsign" });
				}
				break;
			// Changing a date source replaces the date field in the matching filter grid and keeps
			// the rest of the condition.
			case "maindatesrc":
				this.changeGridByDate("mainfiltergrid", changeData);
				break;
			case "asstdatesrc":
				this.changeGridByDate("asstfiltergrid", changeData);
				break;
			case "onlybyrecdim":
			case "prioritybyrecdim":
				// Both checkboxes of a pair go to the same handler, which uses the changed name to
				// find the partner to clear.
				this.handleDimCheckboxChanged(propertyName, changeData[0].getNewValue(), "onlybyrecdim", "prioritybyrecdim");
				break;
			case "onlybypaydim":
			case "prioritybypaydim":
				this.handleDimCheckboxChanged(propertyName, changeData[0].getNewValue(), "onlybypaydim", "prioritybypaydim");
				break;
		}
	}

	/**
	 * Rebuilds the main bill combo from the relation's main entity, plus the received bill for
	 * receipt relations or the paid bill for payment relations; captions come from the form's own
	 * combo metadata. An empty entity list leaves the combo untouched. Collectors.toMap throws on
	 * duplicate combo values, so the values in the metadata must be unique.
	 */
	private void initMainBillField(String settleRelation) {
		List<String> entities = SettleRelationEnum.getEntityByRelation(settleRelation);
		if (entities.isEmpty()) {
			return;
		}
		// 取动态表单的单据属性的枚举项
		MainEntityType entityType = (MainEntityType) this.getModel().getDataEntityType();
		ComboProp property = (ComboProp) entityType.getProperty("mainbill");
		List<ValueMapItem> comboItems = property.getComboItems();
		Map<String, ValueMapItem> keyMap = comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, v -> v));
		// 重置值
		ComboEdit fields = (ComboEdit) this.getControl("mainbill");
		// Capacity 2 fits the most this method adds: the main entity and at most one extra bill.
		List<ComboItem> items = new ArrayList<>(2);
		// 填充其他单据
		String mainBillKey = entities.get(0);
		ComboItem item = new ComboItem(keyMap.get(mainBillKey).getName(), mainBillKey);
		items.add(item);
		if (SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation)
				|| SettleRelationEnum.RECSELF.getValue().equals(settleRelation)) {
			items.add(new ComboItem(keyMap.get("ar_receivedbill").getName(), "ar_receivedbill"));
		}
		if (SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)
				|| SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {
			items.add(new ComboItem(keyMap.get("ap_paidbill").getName(), "ap_paidbill"));
		}
		fields.setComboItems(items);
	}

	/**
	 * Same approach as initMainBillField, but it takes entity index 1 and adds the paid bill or
	 * received bill on the associated side for another set of relations. Two of those relations
	 * are matched by literal strings instead of enum values.
	 */
	private void initAsstBillField(String settleRelation) {
		List<String> entities = SettleRelationEnum.getEntityByRelation(settleRelation);
		if (entities.isEmpty()) {
			return;
		}
		// 取动态表单的单据属性的枚举项
		MainEntityType entityType = (MainEntityType) this.getModel().getDataEntityType();
		ComboProp property = (ComboProp) entityType.getProperty("asstbill");
		List<ValueMapItem> comboItems = property.getComboItems();
		Map<String, ValueMapItem> keyMap = comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, v -> v));
		// 填充其他单据
		ComboEdit fields = (ComboEdit) this.getControl("asstbill");
		List<ComboItem> items = new ArrayList<>(2);
		String asstBillKey = entities.get(1);
		ComboItem item = new ComboItem(keyMap.get(asstBillKey).getName(), asstBillKey);
		items.add(item);
		if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)
				|| SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation) || "arpaymentsettle".equals(settleRelation)) {
			items.add(new ComboItem(keyMap.get("ap_paidbill").getName(), "ap_paidbill"));
		}
		if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)
				|| SettleRelationEnum.RECSELF.getValue().equals(settleRelation) || "apreceivesettle".equals(settleRelation)) {
			items.add(new ComboItem(keyMap.get("ar_receivedbill").getName(), "ar_receivedbill"));
		}
		fields.setComboItems(items);
	}

	/**
	 * Each row's "preference" flag decides editability: a preset row (true) has its five match
	 * columns locked, and a user row (false) has them enabled. The split sign is enabled here for
	 * every non-preset row, whatever its match relation.
	 */
	private void setEntryEnable() {
		for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
			// The cast and unboxing expect the preference value to be a non-null Boolean on every
			// row.
			Boolean isPreference = !(Boolean) this.getModel().getValue("preference", i);
			this.getView().setEnable(isPreference, i, new String[] { "mainfield" });
			this.getView().setEnable(isPreference, i, new String[] { "asstfield" });
			this.getView().setEnable(isPreference, i, new String[] { "matchrelation" });
			this.getView().setEnable(isPreference, i, new String[] { "isnullmatch" });
			this.getView().setEnable(isPreference, i, new String[] { "splitsign" });
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		if ("entryentity".equals(e.getEntryProp().getName())) {
			// 不允许删除预置的前两行
			int[] rowIndexs = e.getRowIndexs();
			for (int rowIndex : rowIndexs) {
				if (rowIndex < 2) {
					this.getView().showTipNotification(ResManager.loadKDString("请不要删除预置数据。", "RPASettleSchemeRulePlugin_2", "fi-arapcommon", new Object[0]));
					e.setCancel(true);
				}
			}
		}
	}

	/**
	 * Moves the date row of a filter grid to the new date field. Both values drop everything up to
	 * the first dot, so "entry.date" becomes "date", and a value with no dot stays whole because
	 * indexOf gives -1. Only the first row whose field equals the old name is changed; if none
	 * matches, the same condition is set back unchanged.
	 */
	private void changeGridByDate(String gridKey, ChangeData[] changeData) {
		String newStr = (String) changeData[0].getNewValue();
		String oldStr = (String) changeData[0].getOldValue();
		FilterCondition filterCondition = this.getFilterCondition(gridKey);
		List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
		newStr = newStr.substring(newStr.indexOf('.') + 1);
		oldStr = oldStr.substring(oldStr.indexOf('.') + 1);
		for (SimpleFilterRow filterRow : filterRows) {
			String fieldName = filterRow.getFieldName();
			if (fieldName.equals(oldStr)) {
				filterRow.setFieldName(newStr);
				break;
			}
		}
		this.setFilterCondition(filterCondition, gridKey);
	}

	/**
	 * New rows start with a locked split sign, which the matchrelation case unlocks once the
	 * relation is set to "1" or "2".
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// 不能编辑拆分符
		if ("entryentity".equals(e.getEntryProp().getName())) {
			for (RowDataEntity row : e.getRowDataEntities()) {
				this.getView().setEnable(Boolean.FALSE, row.getRowIndex(), new String[] { "splitsign" });
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// Each check shows its own message and returns true on failure. A failing check returns
		// before the tags are written and before super.click, so the base click handling runs only
		// when every check passes.
		if ("btnok".equals(key)) {
			// The JSON is built from the live grid state so that what is checked is exactly what
			// is saved into the tag fields.
			String mainExpression = this.getExpress("mainfiltergrid");
			String asstExpression = this.getExpress("asstfiltergrid");
			String mainEntityKey = (String) this.getModel().getValue("mainbill");
			String asstEntityKey = (String) this.getModel().getValue("asstbill");
			// 校验过滤条件是否正确
			if (this.verifyExpression(mainExpression, mainEntityKey)) {
				return;
			}
			if (this.verifyExpression(asstExpression, asstEntityKey)) {
				return;
			}
			// 校验默认条件是否被修改
			if (this.verifyDefaultCondition(true)) {
				return;
			}
			// 清分、挂账类结算关系不校验关联方条件和匹配规则
			String settleRelation = (String) this.getModel().getValue("settlerelation");
			// The four liquidation and clearing relations skip the associated-side default check
			// and the match-rule check, since they never get an associated bill or default entries
			// in propertyChanged.
			boolean validate = this.isValidate(settleRelation);
			if (validate && this.verifyDefaultCondition(false)) {
				return;
			}
			// 校验匹配规则、拆分符
			if (validate && this.verifyMatchRule()) {
				return;
			}
			this.getModel().setValue("mainfilter_tag", mainExpression);
			this.getModel().setValue("asstfilter_tag", asstExpression);
		}
		super.click(evt);
	}

	/**
	 * Returns false only for the four liquidation and clearing relations and true for every other
	 * value, including null.
	 */
	private boolean isValidate(String settleRelation) {
		return !SettleRelationEnum.ARLIQUIDATIONSETTLE.getValue().equals(settleRelation) && !SettleRelationEnum.APLIQUIDATIONSETTLE.getValue().equals(settleRelation)
				&& !SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(settleRelation) && !SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(settleRelation);
	}

	/**
	 * Checks rows in order and reports only the first one whose relation is not "0" and whose
	 * split sign is empty; a row with relation "0" may leave the split sign empty.
	 */
	private boolean verifyMatchRule() {
		int entryRowCount = this.getModel().getEntryRowCount("entryentity");
		for (int i = 0; i < entryRowCount; i++) {
			Object relation = this.getModel().getValue("matchrelation", i);
			Object splitSign = this.getModel().getValue("splitsign", i);
			if (!"0".equals(relation) && ObjectUtils.isEmpty(splitSign)) {
				this.getView().showErrorNotification(ResManager.loadKDString("当匹配关系不是”=“时，拆分符为必填项。", "RPASettleSchemeRulePlugin_3", "fi-arapcommon", new Object[0]));
				return true;
			}
		}
		return false;
	}

	/**
	 * 校验默认过滤条件是否有修改或删除
	 *
	 * @param isMain true: 主方,false: 关联方
	 */
	private boolean verifyDefaultCondition(boolean isMain) {
		// When this config entry is exactly "false" the check is skipped; a missing entry or any
		// other value keeps it on.
		String isValidateRPASettleRule = StdConfig.get("isValidateRPASettleRule");
		if ("false".equals(isValidateRPASettleRule)) {
			return false;
		}
		String settleRelation = (String) this.getModel().getValue("settlerelation");
		String entityKey = (String) this.getModel().getValue(isMain ? "mainbill" : "asstbill");
		String dateKey = (String) this.getModel().getValue(isMain ? "maindatesrc" : "asstdatesrc");
		// The date source may hold a prefixed path; only the part after the first dot is passed to
		// the default builder, as changeGridByDate also does.
		if (dateKey.contains(".")) {
			dateKey = dateKey.substring(dateKey.indexOf('.') + 1);
		}
		int settleModel = this.getSettleModel();
		if (!isMain) {
			settleModel = this.getAsstSettleModel(settleRelation);
		}
		List<SimpleFilterRow> defaultFilterRow = RPASettleSchemeDefaultValueHelper
				.getDefaultFilterCondition(settleRelation, entityKey, dateKey, isMain, settleModel).getFilterRow();
		FilterGrid filtergrid = (FilterGrid) this.getView().getControl(isMain ? "mainfiltergrid" : "asstfiltergrid");
		List<SimpleFilterRow> filterRow = filtergrid.getFilterGridState().getFilterCondition().getFilterRow();
		// The grid must keep at least four rows. Row 3 is compared as the date row, where only
		// field name and logic count, so the date range itself can change.
		if (filterRow.size() < 4 || this.isDiffRow(defaultFilterRow.get(3), filterRow.get(3), true)) {
			this.getView().showErrorNotification(ResManager.loadKDString("主辅方单据配置的基本条件中，只有单据的日期范围可修改，其他默认条件均不允许修改或删除。", "RPASettleSchemeRulePlugin_4",
					"fi-arapcommon", new Object[0]));
			return true;
		}
		// Every default row except the last is compared in full against the grid row at the same
		// index. Example: with four default rows, rows 0 to 2 must match field, compare type,
		// values and logic, and row 3 was already checked above.
		for (int i = 0; i < defaultFilterRow.size() - 1; i++) {
			if (this.isDiffRow(defaultFilterRow.get(i), filterRow.get(i), false)) {
				this.getView().showErrorNotification(ResManager.loadKDString("主辅方单据配置的基本条件中，只有单据的日期范围可修改，其他默认条件均不允许修改或删除。",
						"RPASettleSchemeRulePlugin_4", "fi-arapcommon", new Object[0]));
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when the rows differ. A null row always counts as different, and the current
	 * row's logic must be "0" in both modes.
	 */
	private boolean isDiffRow(SimpleFilterRow defaultRow, SimpleFilterRow currentRow, boolean isDateType) {
		if (defaultRow == null || currentRow == null) {
			return true;
		}
		// 逻辑运算符
		boolean isLogicEquals = "0".equals(currentRow.getLogic());
		// 字段相等
		boolean isNameEquals = defaultRow.getFieldName().equals(currentRow.getFieldName());
		if (isDateType) {
			return !isNameEquals || !isLogicEquals;
		}
		// 比较类型
		boolean isCompareTypeEquals = defaultRow.getCompareType().equals(currentRow.getCompareType());
		// 值相等：个数相同且当前值都在默认值中
		Set<Object> valueSet = defaultRow.getValue().stream().map(FilterValue::getValue).collect(Collectors.toSet());
		List<FilterValue> currentValues = currentRow.getValue();
		boolean isValueEquals = currentValues.size() == valueSet.size();
		if (isValueEquals) {
			for (FilterValue filterValue : currentValues) {
				if (!valueSet.contains(filterValue.getValue())) {
					isValueEquals = false;
					break;
				}
			}
		}
		return !isNameEquals || !isCompareTypeEquals || !isValueEquals || !isLogicEquals;
	}

	/**
	 * Returns true on error. A condition that cannot be translated shows the cause's message when
	 * there is one, otherwise the exception's own message.
	 */
	private boolean verifyExpression(String expression, String entityKey) {
		CRFormula formulaObj = this.deserialize(expression);
		try {
			// 翻译表达式以校验语法
			String tranExpr = this.tranFormula(formulaObj, entityKey);
			// Storing the translation is a side effect of a successful parse; only whether the
			// translation throws affects the result.
			formulaObj.setExprTran(tranExpr);
			return false;
		} catch (Exception exp) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s", "RPASettleSchemeRulePlugin_0", "bos-designer-plugin", new Object[0]), exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
			return true;
		}
	}

	/**
	 * 从json反序列化过滤条件，为空时返回空条件
	 */
	protected CRFormula deserialize(String json) {
		// A blank string gives an empty CRCondition instead of a parse, so an empty grid passes
		// translation.
		if (StringUtils.isBlank(json)) {
			return new CRCondition();
		}
		return (CRFormula) SerializationUtils.fromJsonString(json, CRCondition.class);
	}

	/**
	 * 翻译过滤器表达式
	 *
	 * @param formulaObj 过滤条件对象
	 * @param entityKey 单据标识
	 * @return 单据过滤条件表达式
	 */
	protected String tranFormula(CRFormula formulaObj, String entityKey) {
		// Stays null when the entity key is blank or the condition has no rows, so an empty filter
		// yields no translated text.
		String tranExpr = null;
		if (StringUtils.isNotBlank(entityKey)) {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
			FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
			if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
				FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
				String[] scripts = filterBuilder.buildFilterScript();
				List<String> descs = new ArrayList<>(2);
				// 取第二部分脚本
				if (StringUtils.isNotBlank(scripts[1])) {
					descs.add(scripts[1]);
				}
				tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString(" 且 ", "RPASettleSchemeRulePlugin_1", "bos-botp-formplugin", new Object[0]));
			}
		}
		return tranExpr;
	}

	@Override
	protected Map<String, Object> getData() {
		// Adds the bill pair and the match flags to the base data. Dimension flags are added only
		// for dimension relations: the receivable pair for RECSETTLE and ARSELF, the payable pair
		// for every other dimension relation.
		Map<String, Object> data = super.getData();
		data.put("mainbill", this.getModel().getValue("mainbill"));
		data.put("asstbill", this.getModel().getValue("asstbill"));
		data.put("currencymatch", this.getModel().getValue("currencymatch"));
		data.put("asstactmatch", this.getModel().getValue("asstactmatch"));
		String settleRelation = (String) this.getModel().getValue("settlerelation");
		if (CommonSettleServiceHelper.isDimSettleRelation(settleRelation)) {
			if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {
				data.put("onlybyrecdim", this.getModel().getValue("onlybyrecdim"));
				data.put("prioritybyrecdim", this.getModel().getValue("prioritybyrecdim"));
			} else {
				data.put("onlybypaydim", this.getModel().getValue("onlybypaydim"));
				data.put("prioritybypaydim", this.getModel().getValue("prioritybypaydim"));
			}
		}
		return data;
	}

	@Override
	protected Map<String, Object> getEntryMap(DynamicObject entry) {
		// Adds the split sign and the preset flag to each entry so that preset rows stay locked
		// when the scheme is reopened.
		Map<String, Object> entryMap = super.getEntryMap(entry);
		entryMap.put("splitsign", entry.get("splitsign"));
		entryMap.put("preference", entry.get("preference"));
		return entryMap;
	}

	/**
	 * 缺省FilterGrid的过滤条件
	 */
	public void setFilterGrid(String entityName, FilterCondition filterCondition, String filtertag) {
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filtertag);
		filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		filterGrid.setEntityNumber(entityType.getName());
		this.getView().updateView(filtertag);
		filterGrid.SetValue(filterCondition);
	}

	/**
	 * 针对已存在FilterGrid控件的单据，缺省FilterCondition
	 */
	public void setFilterCondition(FilterCondition filterCondition, String filtertag) {
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filtertag);
		filterGrid.SetValue(filterCondition);
	}

	/**
	 * JSON-string version of setFilterGrid used when reopening a scheme. A blank expression gives
	 * an empty condition, and an empty entity name leaves the grid untouched.
	 */
	private void setFilterGrid(String entityName, String expression, String filtertag, String settleRelation) {
		if (StringUtils.isEmpty(entityName)) {
			return;
		}
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filtertag);
		// 清除之前设置的过滤条件
		filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		filterGrid.setEntityNumber(entityType.getName());
		// 是要update一下
		this.getView().updateView(filtertag);
		if (StringUtils.isNotBlank(expression)) {
			CRCondition conditionObj = SerializationUtils.fromJsonString(expression, CRCondition.class);
			FilterCondition filterCondition = conditionObj.getFilterCondition();
			if (filterCondition != null) {
				// For "recclearing" only, the second row's compare type is reset to "21" when that
				// row filters on "e_unsettledamt", whatever was saved.
				if ("recclearing".equals(settleRelation)) {
					// 如果第二行条件为未结算金额，重置其比较类型
					String fieldName = filterCondition.getFilterRow().get(1).getFieldName();
					if ("e_unsettledamt".equals(fieldName)) {
						filterCondition.getFilterRow().get(1).setCompareType("21");
					}
				}
				filterGrid.SetValue(filterCondition);
			}
		} else {
			filterGrid.SetValue(new FilterCondition());
		}
	}

	/**
	 * Same as the relation-aware overload but without the "recclearing" adjustment; a deserialized
	 * null condition leaves the grid cleared but not set.
	 */
	public void setFilterGrid(String entityName, String expression, String filtertag) {
		if (StringUtils.isEmpty(entityName)) {
			return;
		}
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filtertag);
		// 清除之前设置的过滤条件
		filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		filterGrid.setEntityNumber(entityType.getName());
		// 是要update一下
		this.getView().updateView(filtertag);
		if (StringUtils.isNotBlank(expression)) {
			CRCondition conditionObj = SerializationUtils.fromJsonString(expression, CRCondition.class);
			FilterCondition filterCondition = conditionObj.getFilterCondition();
			if (filterCondition != null) {
				filterGrid.SetValue(filterCondition);
			}
		} else {
			filterGrid.SetValue(new FilterCondition());
		}
	}

	/**
	 * Returns the grid's live condition object, so changes to its rows affect the grid state until
	 * it is set again.
	 */
	FilterCondition getFilterCondition(String filtertag) {
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filtertag);
		return filterGrid.getFilterGridState().getFilterCondition();
	}

	/**
	 * Wraps the grid's current condition in a CRCondition and serializes it; this JSON is what the
	 * tag fields store and what deserialize and the string setFilterGrid read back.
	 */
	String getExpress(String filtertag) {
		CRCondition conditionObj = new CRCondition();
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filtertag);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		conditionObj.setFilterCondition(filterGridState.getFilterCondition());
		return SerializationUtils.toJsonString(conditionObj);
	}

	/**
	 * 结算模式：1为数量结算，缺省为1
	 */
	int getSettleModel() {
		IPageCache pageCache = this.getView().getPageCache();
		String settleModel = pageCache.get("settleModel");
		if (settleModel != null) {
			return Integer.parseInt(settleModel);
		}
		return 1;
	}

	void setSettleModel(int settleModel) {
		this.getView().getPageCache().put("settleModel", String.valueOf(settleModel));
	}

	/**
	 * Returns null when no org id was passed in, which makes getAsstSettleModel fall back to the
	 * main model.
	 */
	Long getOrgId() {
		IPageCache pageCache = this.getView().getPageCache();
		String orgId = pageCache.get("orgId");
		if (orgId != null) {
			return Long.valueOf(orgId);
		}
		return null;
	}

	void setOrgId(Long orgId) {
		this.getView().getPageCache().put("orgId", String.valueOf(orgId));
	}

	/**
	 * 获取关联方结算方式
	 */
	private int getAsstSettleModel(String settleRelation) {
		int settleModel = this.getSettleModel();
		Long orgId = this.getOrgId();
		if (orgId != null) {
			if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
				Object value = SystemParameterHelper.getARAppParameter(orgId, "ar_003");
				settleModel = value == null ? 1 : Integer.parseInt(value.toString());
			} else if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
				Object value = SystemParameterHelper.getAPAppParameter(orgId, "ap_003");
				settleModel = value == null ? 1 : Integer.parseInt(value.toString());
			}
		}
		return settleModel;
	}

	/**
	 * 处理“只按维度结算”与“优先按维度结算”复选框的互斥逻辑：当其中一个被选中时，将另一个取消选中
	 *
	 * @param name        当前变化的字段名
	 * @param newValue    当前字段的新值
	 * @param onlyKey     “只按维度结算”字段标识
	 * @param priorityKey “优先按维度结算”字段标识
	 */
	private void handleDimCheckboxChanged(String name, Object newValue, String onlyKey, String priorityKey) {
		// Only checking a box clears its partner; unchecking leaves the partner as it is, so both
		// may be off but never both on.
		boolean checked = Boolean.TRUE.equals(newValue);
		if (checked) {
			String otherKey = onlyKey.equals(name) ? priorityKey : onlyKey;
			// While the model is in init mode the write does not raise a property-changed event,
			// so the partner field is refreshed in the view explicitly.
			this.getModel().beginInit();
			this.getModel().setValue(otherKey, Boolean.FALSE);
			this.getModel().endInit();
			this.getView().updateView(otherKey);
		}
	}

	/**
	 * 根据是否是维度类型结算关系，刷新维度相关参数字段的可见性
	 * 并根据需要重置参数值
	 *
	 * @param settleRelation 当前结算关系
	 * @param resetValues    是否需要重置参数值为 false
	 */
	private void refreshDimCheckboxView(String settleRelation, boolean resetValues) {
		// The form id chooses the receivable or payable pair, so only the pair that belongs to
		// this form is reset and shown or hidden.
		boolean visible = CommonSettleServiceHelper.isDimSettleRelation(settleRelation);
		String formId = this.getView().getFormShowParameter().getFormId();
		boolean isArForm = "ar_rpa_settleschemerule".equals(formId);
		String onlyKey = isArForm ? "onlybyrecdim" : "onlybypaydim";
		String priorityKey = isArForm ? "prioritybyrecdim" : "prioritybypaydim";
		// Resetting happens even when the pair is about to be hidden, so a hidden pair is never
		// saved as checked after a relation change.
		if (resetValues) {
			this.getModel().beginInit();
			this.getModel().setValue(onlyKey, Boolean.FALSE);
			this.getModel().setValue(priorityKey, Boolean.FALSE);
			this.getModel().endInit();
			this.getView().updateView(onlyKey);
			this.getView().updateView(priorityKey);
		}
		this.getView().setVisible(visible, new String[] { onlyKey, priorityKey });
	}
}
