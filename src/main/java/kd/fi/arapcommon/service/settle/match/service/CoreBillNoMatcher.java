/*
 * Builds the match chain for the core-bill-number strategy: amount direction, counterparty, a
 * core-bill check and the payment-dimension check, registered in that order. The core-bill check
 * runs two independent tests. Because match is only ever set to true, the pair passes when either
 * test passes. The first test spots an associated entry whose core bill is the main bill itself
 * and sets the confirm flag on the shared scheme. Nothing here resets that flag.
 */
package kd.fi.arapcommon.service.settle.match.service;

import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.enums.SettleEntryEnum;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.settle.match.base.AmtDirectionMatch;
import kd.fi.arapcommon.service.settle.match.base.AsstactMatch;
import kd.fi.arapcommon.service.settle.match.base.ISettleMatch;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 核心单据号策略
 */
public class CoreBillNoMatcher extends AbstractSettleMatcher {
    @Override
    protected void addMatchHandlers() {
        matchHandlers.add(new AmtDirectionMatch());
        matchHandlers.add(new AsstactMatch());
        matchHandlers.add((ISettleMatch) (main, asst, scheme) -> {
            boolean match = false;
            String coreBillNo = main.getEntryCoreBillNum();
            String coreBillSeq = main.getEntryCoreBillseq();
            String asstCoreNo = asst.getEntryCoreBillNum();
            String asstCoreSeq = asst.getEntryCoreBillseq();
            String mainBillNo = main.getBillNo();
            String asstCoreType = asst.getEntryCoreBillType();
            String mainEntrySeq = main.getEntrySeq();
            // The first test applies only when the associated core bill type is ar_finarbill and
            // its core number equals the main bill number. Plan-entry settling accepts it
            // outright. A core line of "0" stands for the whole bill. Otherwise the main entry
            // line must equal the associated core line.
            if ("ar_finarbill".equals(asstCoreType) && mainBillNo.equals(asstCoreNo)) {
                if (SettleEntryEnum.PLAN.getValue() == scheme.getSettleEntryParam()) {
                    // 计划线和结算单匹配
                    match = true;
                    scheme.setConfirmLogo(true);
                } else if ("0".equals(asstCoreSeq)) {
                    match = true;
                    // 指定核销标志，后续排除过滤
                    scheme.setConfirmLogo(true);
                } else {
                    if (mainEntrySeq.equals(asstCoreSeq)) {
                        match = true;
                        scheme.setConfirmLogo(true);
                    }
                }
            }
            // The second test runs even after the first one matched, and it can only add a match.
            // Equal entry core numbers match. Line numbers are compared only when both are present
            // and the associated one is not "0".
            if (!ObjectUtils.isEmpty(coreBillNo) && coreBillNo.equals(asstCoreNo)) {
                if (!ObjectUtils.isEmpty(coreBillSeq) && !ObjectUtils.isEmpty(asstCoreSeq) && !"0".equals(asstCoreSeq)) {
                    if (coreBillSeq.equals(asstCoreSeq)) {
                        match = true;
                    }
                } else {
                    // 单据维度匹配
                    match = true;
                }
            } else if (!ObjectUtils.isEmpty(asstCoreNo) && main.getCoreBillNum().contains(asstCoreNo)) {
                // 计划线，取主表信息
                Map<String, Object> extFields = main.getExtFields();
                Object planCoreBillNo = extFields.get("corebillno");
                // An empty plan core number passes every associated entry that reached this
                // branch.
                if (planCoreBillNo == null || !StringUtils.isNotEmpty((String) planCoreBillNo)) {
                    match = true;
                } else {
                    if (planCoreBillNo.equals(asstCoreNo)) {
                        Object mainPlanCoreBillSeq = extFields.get("corebillentryseq");
                        // 任意一个核心单据分录行号为空或0，按单据维度匹配
                        if (ObjectUtils.isEmpty(mainPlanCoreBillSeq) || "0".equals(mainPlanCoreBillSeq.toString()) || ObjectUtils.isEmpty(asstCoreSeq) || "0".equals(asstCoreSeq)) {
                            match = true;
                        } else {
                            if (mainPlanCoreBillSeq.toString().equals(asstCoreSeq)) {
                                match = true;
                            }
                        }
                    }
                }
            }
            return match;
        });
        matchHandlers.add((ISettleMatch) (main, asst, scheme) -> CommonSettleServiceHelper.payDimensionMatch(main, asst, CommonSettleServiceHelper.isMatchByMainDimOnly(scheme)));
    }


}
