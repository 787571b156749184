package kd.fi.arapcommon.service.plan.split;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.arapcommon.service.plan.split.entity.ConditionInfo;

/**
 * 核心单据加载接口
 */
public interface ICoreBillLoader {
    /**
     * 获取核心单据
     * @param sourceEntityId 源单据ID
     * @return 按ID分组的条件信息
     */
    Map<Long, List<ConditionInfo>> load(Set<Long> sourceEntityId);

}
