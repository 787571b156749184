/*
 * Decides whether two bills share the same accounting dimension for settlement. Both bills must
 * have the same dimension type and non-zero ids. Suppliers and customers are compared through the
 * master ids found in the scheme's map. All other types compare ids directly.
 */
package kd.fi.arapcommon.service.settle.match.base;

import java.util.Map;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 核算维度匹配规则
 */
public class AsstactMatch implements ISettleMatch {

    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
        // The result stays false unless one of the branches below proves a match.
        boolean match = false;
        Map<Long, Long> asstTypeToMasterIdMap = scheme.getAsstactIdToMasterIdMap();
        if(main.getAsstActType().equals(asst.getAsstActType())
                && main.getAsstActId() != 0 && asst.getAsstActId() != 0){
            // 只有供应商和客户因为主数据的特殊性，需要查询
            boolean isSupplierOrCustomer = "bd_supplier".equals(main.getAsstActType())
                    || "bd_customer".equals(main.getAsstActType());
            // 供应商和客户，查询出主数据并且一样，则核算维度相同
            if(isSupplierOrCustomer){
                Long mainMasterId = asstTypeToMasterIdMap == null ? null : asstTypeToMasterIdMap.get(main.getAsstActId());
                Long asstMasterId = asstTypeToMasterIdMap == null ? null : asstTypeToMasterIdMap.get(asst.getAsstActId());
                // Supplier ids 101 and 202 that both map to master 7 match. If the map is null, or
                // main's id has no entry, the result is false.
                if(mainMasterId != null && mainMasterId.equals(asstMasterId)){
                    match = true;
                }
            }else if(main.getAsstActId() == asst.getAsstActId()){
                // 其他的对比核算维度的值
                match = true;
            }
        }
        return match;
    }
}
