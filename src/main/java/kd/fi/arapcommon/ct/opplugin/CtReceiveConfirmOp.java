/*
 * Base for the receipt confirmation collaboration plugins. It keeps the parent validators, sets
 * the option variable ischeckctbotplk to "false", and returns org as the field for
 * getTenantSplitOrgField.
 */
package kd.fi.arapcommon.ct.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 收款确认单集团协同操作
 */
public class CtReceiveConfirmOp extends CtArApOpPlugin {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		OperateOption option = getOption();
		option.setVariableValue("ischeckctbotplk", "false");
	}

	@Override
	protected String getTenantSplitOrgField() {
		return "org";
	}

}
