/*
 * Builds the match chain for the contract-number strategy. It registers amount-direction and
 * counterparty checks, then a contract-number check, then the payment-dimension check from
 * CommonSettleServiceHelper, whose main-dimension-only flag comes from the scheme. Every handler
 * gets the same main entry, associated entry and scheme.
 */
package kd.fi.arapcommon.service.settle.match.service;

import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.settle.match.base.AmtDirectionMatch;
import kd.fi.arapcommon.service.settle.match.base.AsstactMatch;
import kd.fi.arapcommon.service.settle.match.base.ISettleMatch;
import kd.fi.arapcommon.util.StringUtils;

public class ConBillNoMatcher extends AbstractSettleMatcher {
    @Override
    protected void addMatchHandlers() {
        matchHandlers.add(new AmtDirectionMatch());
        matchHandlers.add(new AsstactMatch());
        // Contract check: equal, non-empty entry contract numbers match. Line numbers must also
        // agree only when both are present and the associated one is not "0". For example, C01/2
        // against C01/0 matches, but C01/2 against C01/3 does not.
        matchHandlers.add((ISettleMatch) (main, asst, scheme) -> {
            boolean match = false;
            String conBillNo = main.getEntryConBillNum();
            String conBillSeq = main.getEntryConBillseq();
            String asstconNo = asst.getEntryConBillNum();
            String asstconSeq = asst.getEntryConBillseq();
            if (!ObjectUtils.isEmpty(conBillNo) && conBillNo.equals(asstconNo)) {
                if (!ObjectUtils.isEmpty(conBillSeq) && !ObjectUtils.isEmpty(asstconSeq) && !"0".equals(asstconSeq)) {
                    if (conBillSeq.equals(asstconSeq)) {
                        match = true;
                    }
                } else {
                    match = true;
                }
            } else if (main.getConBillNum().contains(asstconNo)) {
                // 计划线，取主表合同信息
                Map<String, Object> extFields = main.getExtFields();
                // When the entry numbers differ but the main header contract number contains the
                // associated one, the plan-line contract kept in extFields decides.
                Object planconBillNo = extFields.get("conbillnumber");
                // An empty plan-line contract means the contract dimension is skipped and the pair
                // passes. Otherwise it must equal the associated entry's number exactly.
                if (planconBillNo == null || !StringUtils.isNotEmpty((String) planconBillNo)) {
                    // 计划基础单据没有合同,跳过合同维度匹配
                    match = true;
                } else {
                    if (planconBillNo.equals(asstconNo)) {
                        match = true;
                    }
                }
            }
            return match;
        });
        matchHandlers.add((ISettleMatch) (main, asst, scheme) -> CommonSettleServiceHelper.payDimensionMatch(main, asst, CommonSettleServiceHelper.isMatchByMainDimOnly(scheme)));
    }
}
