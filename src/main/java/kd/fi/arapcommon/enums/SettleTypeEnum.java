/*
 * Names the ways a settlement is started (automatic, manual, scheme matching, RPA scheme matching
 * and import), each with a localized name and a code. validate takes the main and assisting bill
 * lists. Only MANUAL overrides it, handing the lists to CtManualSettleFieldCheckHelper for the
 * contract field check.
 */
package kd.fi.arapcommon.enums;

import java.util.List;

import kd.fi.arapcommon.ct.helper.check.CtManualSettleFieldCheckHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum SettleTypeEnum {
	AUTO(new MultiLangEnumBridge("自动结算", "SettleTypeEnum_0", "fi-arapcommon"), "auto")//手动结算校验合同字段
	,MANUAL(new MultiLangEnumBridge("手工结算", "SettleTypeEnum_1", "fi-arapcommon"), "manual"){
		@Override
		public void validate(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
			CtManualSettleFieldCheckHelper.checkCtField(mainList, asstList);
		}
	}
	,MATCH(new MultiLangEnumBridge("方案匹配结算", "SettleTypeEnum_2", "fi-arapcommon"), "match")
	,RPAMATCH(new MultiLangEnumBridge("RPA方案匹配结算", "SettleTypeEnum_3", "fi-arapcommon"), "rpamatch")
	,IMPORT(new MultiLangEnumBridge("引入结算", "SettleTypeEnum_4", "fi-arapcommon"),"import");


	private MultiLangEnumBridge bridge;
	private String value;

	SettleTypeEnum(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	/**
	 * The default does nothing, so every type except MANUAL accepts any pair of lists, empty ones
	 * included.
	 */
	public void validate(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {

	}

	@SdkDeprecated
	public String getValue() {
		return value;
	}

	/**
	 * Does a linear scan by code and returns null for an unknown code or for null, because
	 * equals(null) is false. The match is case-sensitive, so "rpamatch" gives RPAMATCH but
	 * "Manual" gives null.
	 */
	public static SettleTypeEnum fromValue(String value) {
		for (SettleTypeEnum settleTypeEnum : SettleTypeEnum.values()) {
			if (settleTypeEnum.getValue().equals(value))
				return settleTypeEnum;
		}
		return null;
	}
}
