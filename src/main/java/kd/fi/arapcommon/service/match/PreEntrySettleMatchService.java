/*
 * Pairs settlement records that carry the same billId in their extension fields, then requires
 * only that their pay dimensions agree.
 */
package kd.fi.arapcommon.service.match;

import java.util.Map;

import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 按扩展字段中的单据ID（billId）匹配的结算匹配服务
 *
 */
public class PreEntrySettleMatchService extends AbstractMatchService{
	@Override
	protected boolean coreMatch(BillSettleVO main, BillSettleVO asst,
			SettleSchemeVO scheme) {
		Map<String, Object> mainExtFields = main.getExtFields();
        Map<String, Object> asstExtFields = asst.getExtFields();
        Object mainBillId = mainExtFields.get("billId");
        Object asstBillId = asstExtFields.get("billId");
		// A missing billId on the main record never matches, even when the candidate's billId is
		// also missing.
		return mainBillId != null && mainBillId.equals(asstBillId);
	}
	@Override
	protected boolean otherMatch(BillSettleVO main, BillSettleVO asst,
			SettleSchemeVO scheme) {
		// Only the pay dimensions are compared, honouring the scheme's main-dimension-only
		// setting.
		return CommonSettleServiceHelper.payDimensionMatch(main, asst, CommonSettleServiceHelper.isMatchByMainDimOnly(scheme));
	}
}
