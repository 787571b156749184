package kd.fi.arapcommon.service.rpascheme.dataloader;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.rpascheme.entity.BillEntryInfo;

/**
 * 结算智能匹配 单据查询
 */
public interface RPABillDataLoader {

    // 根据单据id,单据分录id加载单据数据
    DynamicObject[] loadBillsByIdAndEntryId(Set<Long> ids, List<Long> entryIds);

    // 按照维度策略加载单据数据,返回维度值组合--单据、结算记录的映射信息
    Map<String, List<BillEntryInfo>> loadDimensionMapping();

    /**
     * 设置付款维度 id
     */
    void setPayDimensionIds(Collection<Long> payDimensionIds);
}
