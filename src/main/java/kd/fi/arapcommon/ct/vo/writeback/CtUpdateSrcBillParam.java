/*
 * Serializable parameter for updating source bills. It holds an entity name, a per-currency map
 * from own bill id to counterpart bill id, and a plan-settle flag. The accessors store and return
 * the given references unchanged.
 */
package kd.fi.arapcommon.ct.vo.writeback;

import java.io.Serializable;
import java.util.Map;

/**
 * 集团核销-推结算-校验单据更新源单时参数
 * Package kd.fi.arapcommon.ct.vo.writeback
 */
public class CtUpdateSrcBillParam implements Serializable {
    /**
     * Entity name is stored as given, with no check on its value.
     */
    private String entityName;
    // 本币 - <本方单据id - 对方单据id>
    private Map<String, Map<Long, Long>> srcBillIdMap;
    /**
     * 是否是计划结算
     */
    private boolean planSettleMode;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Map<String, Map<Long, Long>> getSrcBillIdMap() {
        return srcBillIdMap;
    }

    /**
     * The map reference itself is stored, so later changes the caller makes to it are seen through
     * the getter.
     */
    public void setSrcBillIdMap(Map<String, Map<Long, Long>> srcBillIdMap) {
        this.srcBillIdMap = srcBillIdMap;
    }

    /**
     * A primitive boolean, so it reads false unless it is set.
     */
    public boolean isPlanSettleMode() {
        return planSettleMode;
    }

    public void setPlanSettleMode(boolean planSettleMode) {
        this.planSettleMode = planSettleMode;
    }
}
