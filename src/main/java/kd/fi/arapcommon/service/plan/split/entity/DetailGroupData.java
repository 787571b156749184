/*
 * One group of detail rows that share the same split dimension values: the group's id, the
 * indexes of its detail rows, its dimension values (dimension field -> value, in dimension order)
 * and its summed price-tax totals in original and local currency. Setting the dimension values
 * from a list copies them, so the caller may reuse the list.
 */
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DetailGroupData {

    /**
     * 拆分维度id
     */
    private int splitDimensionId;

    /**
     * 分组包含的明细行索引
     */
    private List<Integer> detailEntryIndexs;

    /**
     * 维度字段 -> 维度值
     */
    private Map<String, Object> dimensionMap;

    private BigDecimal priceTaxTotal;

    private BigDecimal priceTaxTotalLocal;

    public int getSplitDimensionId() {
        return splitDimensionId;
    }

    public void setSplitDimensionId(int splitDimensionId) {
        this.splitDimensionId = splitDimensionId;
    }

    public List<Integer> getDetailEntryIndexs() {
        return detailEntryIndexs;
    }

    public void setDetailEntryIndexs(List<Integer> detailEntryIndexs) {
        this.detailEntryIndexs = detailEntryIndexs;
    }

    public Map<String, Object> getDimensionMap() {
        return dimensionMap;
    }

    public void setDimensionMap(Map<String, Object> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }

    public void setDimensionMap(List<DimensionValue> dimensionValues) {
        Map<String, Object> map = new LinkedHashMap<>(dimensionValues.size());
        for (DimensionValue dimensionValue : dimensionValues) {
            map.put(dimensionValue.getDimensionKey(), dimensionValue.getDimensionValue());
        }
        this.dimensionMap = map;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public void setPriceTaxTotalLocal(BigDecimal priceTaxTotalLocal) {
        this.priceTaxTotalLocal = priceTaxTotalLocal;
    }
}
