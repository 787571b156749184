/*
 * Save plugin for payment application bills created by collaborative conversion. Before save it
 * validates each bill's source fields. It then splits the bills into plan-settlement ones (source
 * ap_finapbill or ar_finarbill in plan settle mode) and all the rest, and builds plan-entry or
 * material-entry conversion relations for each group. After the target bill operation it updates
 * the source bill's collaboration status.
 */
package kd.fi.arapcommon.ct.convert;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.fi.arapcommon.ct.helper.CtBotpBillEnum;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;

/**
 * @desc 付款申请单协同保存插件
 */
public class CtApplyPaySynSavePlugin implements ICtSavePlugIn {

    @Override
    public void afterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
        // 更新源单协同状态
        CtBotpHelper.updateCoopstatus(e);
    }

    @Override
    public void beforeSave(BeforeSaveEventArgs e) {
        List<DynamicObject> datas = e.getDynamicObjects();
        for (DynamicObject entity : datas) {
            CtBotpHelper.validSrcFileds(entity);
        }
        // 根据源单结算模式分别处理
        Map<Boolean, List<DynamicObject>> groupedBills = datas.stream()
            .collect(Collectors.partitioningBy(this::isPlanSettleModeFromFinApAr));
        // 计划结算模式（源单为应付单/应收单）
        List<DynamicObject> planSettleBills = groupedBills.get(true);
        // An empty group is skipped, so the relation builder is never called with an empty list.
        if (planSettleBills != null && !planSettleBills.isEmpty()) {
            CtBotpHelper.buildPlanEntryBotpRelation(CtBotpBillEnum.AP_PAYAPPLY, planSettleBills);
        }
        // 物料结算模式（其他情况）
        List<DynamicObject> materialSettleBills = groupedBills.get(false);
        if (materialSettleBills != null && !materialSettleBills.isEmpty()) {
            CtBotpHelper.buildMaterialEntryBotpRelation(CtBotpBillEnum.AP_PAYAPPLY, materialSettleBills);
        }
    }



    /**
     * 判断源单为应付单/应收单且结算模式为计划结算
     */
    private boolean isPlanSettleModeFromFinApAr(DynamicObject entity) {
        // Any other source type falls into material settlement without the settle mode being
        // checked.
        String sourceBillType = entity.getString("sourcebilltype");
        // 只处理源单为应付单/应收单的情况
        if (!"ap_finapbill".equals(sourceBillType) && !"ar_finarbill".equals(sourceBillType)) {
            return false;
        }
        // 判断是否为计划结算模式
        return CtBotpHelper.isPlanSettleMode(entity, "ap_payapply");
    }

}
