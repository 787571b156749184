/*
 * Backs the AR and AP parameter forms that hold six filter conditions. Each condition is a pair: a
 * display-text field, named by its key, and a JSON field named key + "value". Clicking a text
 * field opens a modal condition editor for the matching bill entity. The close callback validates
 * the returned JSON against that entity and writes both fields. beforeBindData turns stored JSON
 * back into readable text, and propertyChanged keeps the pair consistent and guards the settlement
 * parameters.
 */
package kd.fi.arapcommon.form;

import java.util.EventObject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CheckResult;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.fi.arapcommon.helper.ConditionTranslateHelper;
import kd.fi.arapcommon.service.buswoff.BusWoffHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

public class SysParamPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only these six condition text fields respond to clicks. Their JSON partners are never
        // clicked.
        this.addClickListeners(new String[]{"ar002_condition", "ar0041_condition", "ar0042_condition", "ap002_condition",
                "ap0041_condition", "ap0042_condition"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            // The ar002/ap002 conditions use the botp_condition editor on finance bills. The
            // 0041/0042 conditions use the ap_condition editor on business bills, and their JSON
            // field name is derived as key + "value".
            case "ar002_condition":
                showConditionForm("botp_condition", "ar_finarbill", "ar002_condition", "ar002_conditionvalue");
                break;
            case "ap002_condition":
                showConditionForm("botp_condition", "ap_finapbill", "ap002_condition", "ap002_conditionvalue");
                break;
            case "ar0041_condition":
            case "ar0042_condition":
                showConditionForm("ap_condition", "ar_busbill", key, key + "value");
                break;
            case "ap0041_condition":
            case "ap0042_condition":
                showConditionForm("ap_condition", "ap_busbill", key, key + "value");
                break;
            default:
                break;
        }
    }

    /**
     * Runs only on AR parameter forms whose entity id contains "ar_parameter". When ar0042 has no
     * stored JSON, a default is fetched and passed through fillCondition, which validates it and
     * writes both the text and the JSON.
     */
    public void afterCreateNewData(EventObject e) {


        String conditionValKey = "ar0042_conditionvalue";
        if (this.getView().getEntityId().contains("ar_parameter")) {
            String conditionJson = (String) this.getModel().getValue(conditionValKey);

            // 未配置该条件时，取默认条件
            if (ObjectUtils.isEmpty(conditionJson)) {
                conditionJson = BusWoffHelper.getDefaultConditionValue(conditionValKey);
                // If no default exists either, both fields are left empty.
                if (!ObjectUtils.isEmpty(conditionJson)) {
                    fillCondition(conditionJson, "ar_busbill", "ar0042_condition", conditionValKey);
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Translation runs before binding, so the text fields show the stored JSON's description
        // on first display.
        translate();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 配置隐藏应收发票时，隐藏相关页签
        if("true".equals(StdConfig.get("isHiddenArInvoice"))){
            getView().setVisible(false,"costadjustsetting11134","ar_001");
        }
        // 应收参数中按配置隐藏相关参数
        if (getView().getEntityId().contains("ar_parameter") && "true".equals(StdConfig.get("busPaysecurityUseTolerance"))) {
            getView().setVisible(false, "ar_035", "ar_036");
        }
    }

    private void translate() {
        translate("ar_finarbill", "ar002_conditionvalue", "ar002_condition");
        translate("ap_finapbill", "ap002_conditionvalue", "ap002_condition");
        translate("ar_busbill", "ar0041_conditionvalue", "ar0041_condition");
        translate("ar_busbill", "ar0042_conditionvalue", "ar0042_condition");
        translate("ap_busbill", "ap0041_conditionvalue", "ap0041_condition");
        translate("ap_busbill", "ap0042_conditionvalue", "ap0042_condition");
    }

    /**
     * Rewrites the display text from the JSON only when the form's entity defines both fields, so
     * a form lacking either field of a pair is left unchanged.
     */
    private void translate(String entity, String jsonField, String displayTextField) {
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        boolean present1 = properties.stream().filter(property -> property.getName().equals(displayTextField)).findAny().isPresent();
        boolean present2 = properties.stream().filter(property -> property.getName().equals(jsonField)).findAny().isPresent();
        if (present1 && present2) {
            getModel().setValue(displayTextField, ConditionTranslateHelper.translateConditionToText(entity, (String) getModel().getValue(jsonField)));
        }
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first entry of the change set is read, which covers the single-value field
		// edits handled here.
		Object oldValue = e.getChangeSet()[0].getOldValue();
		Object newValue = e.getChangeSet()[0].getNewValue();
		String key = e.getProperty().getName();
		if ("ar002_condition".equals(key) || "ar0041_condition".equals(key) || "ar0042_condition".equals(key)
				|| "ap002_condition".equals(key) || "ap0041_condition".equals(key) || "ap0042_condition".equals(key)) {
			String effectCondition = (String) this.getModel().getValue(key);
			// Emptying a condition's text also clears its JSON, so a stale condition is not kept
			// behind a blank display.
			if (StringUtils.isEmpty(effectCondition)) {
				this.getModel().setValue(key + "value", null);
			}
		}
		// When new customers must use the new settlement, any value other than "2" is reset to
		// "2". That setValue re-enters this method with "2" and passes. Otherwise, clearing the
		// value reverts it to the old one.
		if ("ap_003".equals(key) || "ar_003".equals(key)) {
			// 新客户固定使用新版结算
			boolean newCustomerUseNewSettle = SettleVersionServiceHelper.isNewCustomerUseNewSettle();
			if (newCustomerUseNewSettle) {
				if (!"2".equals(newValue)) {
					this.getModel().setValue(key, "2");
				}
			} else {
				// 老客户选择旧结算时，不能选空
				if (EmptyUtils.isEmpty(newValue)) {
					this.getModel().setValue(key, oldValue);
				}
			}
        }
        // ap_004 and ar_004 cannot be emptied. An empty new value is replaced by the old value.
        if (("ap_004".equals(key)|| "ar_004".equals(key)) && EmptyUtils.isEmpty(newValue)){
            this.getModel().setValue(key, oldValue);
        }

	}

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The action id is the condition's text-field key, set as the CloseCallBack id in
        // showConditionForm. handleCondition uses it to pick the entity and the JSON field.
        String actionId = closedCallBackEvent.getActionId();
        String returnData = (String) closedCallBackEvent.getReturnData();

        handleCondition(actionId, returnData);
    }

    private void handleCondition(String actionId, String returnData) {

        // Empty return data, as when the editor is closed without a result, leaves both fields
        // unchanged.
        if (ObjectUtils.isEmpty(returnData))
            return;

        String billEntityName = null;
        switch (actionId) {
            case "ar002_condition":
                billEntityName = "ar_finarbill";
                break;
            case "ap002_condition":
                billEntityName = "ap_finapbill";
                break;
            case "ar0041_condition":
                billEntityName = "ar_busbill";
                break;
            case "ar0042_condition":
                billEntityName = "ar_busbill";
                break;
            case "ap0041_condition":
                billEntityName = "ap_busbill";
                break;
            case "ap0042_condition":
                billEntityName = "ap_busbill";
                break;

            default:
                break;
        }

        // Unknown action ids are ignored, so callbacks from other forms opened by this view change
        // nothing.
        if (billEntityName == null)
            return;

        fillCondition(returnData, billEntityName, actionId, actionId + "value");


    }

    /**
     * Deserializes the JSON as a CRCondition and checks it against the entity's metadata. On
     * failure, the messages are shown and both fields are left as they were. On success, the JSON
     * is stored only if the condition has a non-empty description. The text field always receives
     * that description, which may be empty.
     */
    private void fillCondition(String conditionJson, String entityNumber, String sourceCtrlKey, String sourceCtrlVal) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        CheckResult checkResult = new CheckResult();
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        condition.check(dataEntityType, null, checkResult);

        if (!checkResult.isPass()) {
            this.getView().showErrorNotification(checkResult.getMessages().toString());
            return;
        }

        String exprDesc = condition.getExprDesc();
        if (StringUtils.isEmpty(exprDesc)) {
            this.getModel().setValue(sourceCtrlVal, null);
        } else {
            this.getModel().setValue(sourceCtrlVal, conditionJson);
        }

        this.getModel().setValue(sourceCtrlKey, exprDesc);

    }

    private void showConditionForm(String formId, String entityNumber, String sourceCtrlKey, String sourceCtrlVal) {

        // The current JSON is passed as "formula", so the editor opens on the condition already
        // stored. Null is passed when there is none.
        String conditionJson = (String) this.getModel().getValue(sourceCtrlVal);

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The entity's property tree is serialized to JSON and sent as "treenodes", giving the
        // editor the fields it can filter on.
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, null);
        String fieldNodes = SerializationUtils.toJsonString(srcBillNode);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("onlyheadfield", "false");
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // The close callback carries the source text-field key, which ties the editor's result
        // back to this condition pair.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        this.getView().showForm(showParameter);

    }

}
