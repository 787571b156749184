/*
 * Conversion plugin shared by receivable and payable bills. initVariable stores the target entity
 * name, and afterConvert uses it both to find the converted target entities and, through isAp, to
 * choose between ap_init and ar_init. initVariable must therefore run first, or the null name
 * makes isAp throw. For each converted bill that has an org, afterConvert checks the exchange rate
 * and hands the bill to a new InitConvertHelper. For a bad-debt loss target, it also fills bizdate
 * from the baddebtbizdate option when the rule leaves bizdate unmapped.
 */
package kd.fi.arapcommon.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

/**
 * 各种单据互相转换插件_通用代码
 */
public class ArApConvertPlugin extends AbstractConvertPlugIn {
	protected DynamicObject init = null;
	private String targetEntityNumber;

	@Override
	public void initVariable(final InitVariableEventArgs e) {
		targetEntityNumber = this.getTgtMainType().getName();
	}

	@Override
	public void afterConvert(final AfterConvertEventArgs e) {

		String initEntityNumber;// 期初业务单据编码
		final BillEntityType srcMainType = getSrcMainType();
		final String srcMainTypeName = srcMainType.getExtendName();
		final BillEntityType tgtMainType = getTgtMainType();
		final String tgtMainTypeName = tgtMainType.getName();
		final ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		final ExtendedDataEntity[] entities = entitySet.FindByEntityKey(targetEntityNumber);
		for (final ExtendedDataEntity entity : entities) {
			final DynamicObject bills = entity.getDataEntity();
			DynamicObject org = bills.getDynamicObject("org");
			// Bills without an org get none of the steps below.
			if (ObjectUtils.isEmpty(org)) {
				continue;
			}
			initEntityNumber = isAp() ? "ap_init" : "ar_init";
			InitConvertHelper.checkExRate(getRule(), bills);
			// The helper instance is not kept, so whatever it does happens in its constructor.
			new InitConvertHelper(org, initEntityNumber, bills, srcMainTypeName);
			if ("ar_baddebtlossbill".equals(tgtMainTypeName) && getOption().containsVariable("baddebtbizdate")&&judgeAssginField("bizdate")) {// 如果是坏账处理单，则需要日期字段数据
				bills.set("bizdate", getOption().getVariableValue("baddebtbizdate"));
			}

		}

	}

	public boolean isAp() {
		if (targetEntityNumber.contains("ap_")) {
			return true;
		}
		return false;
	}
	/**
	 * Returns true if any field map for targetField has nothing to supply: a SourceField mapping
	 * with an empty source key, or any other convert type with an empty formula. Once the flag is
	 * set, it is never cleared.
	 */
	private boolean judgeAssginField(String targetField) {
		boolean flag=false;
		List<FieldMapItem> fieldMaps = this.getRule().getFieldMapPolicy().getFieldMaps();
		for (FieldMapItem field : fieldMaps) {
			String targetFieldKey = field.getTargetFieldKey();
			if (targetField.equals(targetFieldKey)&&(("SourceField".equals(field.getConvertType())&&ObjectUtils.isEmpty(field.getSourceFieldKey())||(!"SourceField".equals(field.getConvertType())&&ObjectUtils.isEmpty(field.getFormula()))))) {
				flag=true;
			}
		}
		return flag;
	}

}
