/*
 * Holds a settlement outcome: a list of settlement record primary keys and an untyped data object,
 * both null until set.
 */
package kd.fi.arapcommon.api.param;

import java.io.Serializable;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SettleResult implements Serializable {
	// 结算记录主键
	private List<Object> settleRecordPKs;
	// 附加数据
	private Object data;

	@SdkDeprecated
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	@SdkDeprecated
	public List<Object> getSettleRecordPKs() {
		return settleRecordPKs;
	}

	public void setSettleRecordPKs(List<Object> settleRecordPKs) {
		this.settleRecordPKs = settleRecordPKs;
	}

	@Override
	@SdkDeprecated
	public String toString() {
		// Prints both fields through their own toString, so an unset field shows as null.
		return "SettleResult{" +
				"settleRecordPKs=" + settleRecordPKs +
				", data=" + data +
				'}';
	}
}
