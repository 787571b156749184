/*
 * After conversion, handles each generated bill of the target's extend type and rebalances its
 * entries only when AllocationUtils decides a recalculation is needed. It builds a BillModel from
 * the target extend name and reads the header amount and local-currency amount. Both are then
 * passed to AllocationUtils.executeCalculation.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.util.AllocationUtils;

public class ExpenseAllocationConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Reassigned on every afterConvert call from the current target type, so it reflects only the
     * latest conversion.
     */
    protected BillModel billModel;

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // 获取下推的单据类型
        String targetBillName = this.getTgtMainType().getExtendName();

        // 创建对应的BillModel
        billModel = BillModelFactory.getModel(targetBillName);

        // 遍历下推生成的目标单据
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // The extend name serves both to pick the BillModel and to find the generated entities, so
        // the two always refer to the same bill type.
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(targetBillName);

        for (ExtendedDataEntity entity : entities) {
            DynamicObject targetBill = entity.getDataEntity();

            // 获取目标单据的表头金额信息
            BigDecimal billTotalAmt = AllocationUtils.getTargetBillHeadAmt(billModel, targetBillName, targetBill);
            BigDecimal billTotalLocAmt = AllocationUtils.getTargetBillHeadLocAmt(billModel, targetBillName, targetBill);

            // 判断是否需要重新计算
            boolean needRecalculate = AllocationUtils.isNeedRecalculate(billTotalAmt, targetBill);
            // Bills for which isNeedRecalculate returns false keep the entry amounts produced by
            // the conversion.
            if (needRecalculate) {
                // 执行计算
                AllocationUtils.executeCalculation(billTotalAmt, billTotalLocAmt, targetBill);
            }
        }
    }
}
