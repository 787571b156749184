/*
 * Replaces each row's asstact value with the master record id of the supplier or customer it
 * points to, and passes rows through unchanged when the layout has no asstact column. reduce reads
 * the group in batches of 1000, queues the not-yet-resolved ids of each batch by asstacttype, and
 * hands the batch to batchHandleMasterId. That method queries bd_supplier and bd_customer for
 * id-to-masterid pairs, rewrites and emits the rows, then clears the queued ids. The id-to-master
 * map lives for the whole reduce call, so later batches reuse it.
 */
package kd.fi.arapcommon.report.acctagev2.transform.func;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bplat.scmc.report.util.TransformUtil;

/**
 * 将多核算维度内码，转换基础资料主档的内码
 * 入参为一维处理数据时，不进行转换
 *
 */
public class AsstactTranseferReduceFunc extends GroupReduceFunction {

    private RowMeta rowMeta;
    /**
     * Positions of asstact and asstacttype, holding only the columns present in rowMeta; a missing
     * key means the column is absent.
     */
    private Map<String, Integer> indexs;

    public AsstactTranseferReduceFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        //构建索引
        indexs = buildIndexs();
    }

    private Map<String, Integer> buildIndexs() {
        List<String> columns = new ArrayList<>(2);
        List<String> fieldNames = Arrays.asList(rowMeta.getFieldNames());
        if (fieldNames.contains("asstact")) {
            columns.add("asstact");
        }
        if (fieldNames.contains("asstacttype")) {
            columns.add("asstacttype");
        }
        return TransformUtil.buildIndexs(rowMeta, columns);
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Integer asstActIndex = indexs.get("asstact");
        // With no asstact column there is nothing to convert, so every row is emitted as is.
        if (asstActIndex == null) {
            // 没有核算维度字段，一维核算处理
            iterable.forEach(collector::collect);
            return;
        }
        //核算维度分类:all,客户，供应商。
        Map<String, Set<Long>> asstActIdMap = new HashMap<>(3);
        //核算维度id和主档id的映射，在输出结果时可直接处理转换。
        Map<Long, Long> asstActId2MasterIdMap = new HashMap<>();

        Integer asstActTypeIndex = indexs.get("asstacttype");
        kd.fi.arapcommon.util.CollectionUtils.batchHandleCollection(iterable, 1000, batchList -> {
            if (CollectionUtils.isEmpty(batchList)) {
                return;
            }
            batchList.forEach(rowX -> {
                // Without a type column every row counts as "all"; rows of any other type are not
                // queued but are still emitted later.
                String asstActType = asstActTypeIndex == null ? "all" : rowX.getString(asstActTypeIndex);
                if ("all".equals(asstActType) || "bd_supplier".equals(asstActType)
                        || "bd_customer".equals(asstActType)) {
                    Set<Long> asstActIds = asstActIdMap.computeIfAbsent(asstActType, k -> new HashSet<>());
                    Long asstActId = rowX.getLong(asstActIndex);
                    // Ids mapped in an earlier batch are not queued again, so each id is queried
                    // at most once per group.
                    if (!asstActId2MasterIdMap.containsKey(asstActId)) {
                        asstActIds.add(asstActId);
                    }
                }
            });
            //使用核算维度id查询主档，处理完后移除
            batchHandleMasterId(batchList, collector, asstActIdMap, asstActId2MasterIdMap);
        });
    }

    private void batchHandleMasterId(List<RowX> rows, Collector collector, Map<String, Set<Long>> asstActIdMap, Map<Long, Long> asstActId2MasterIdMap) {
        if (!asstActIdMap.isEmpty()) {
            // If any "all" ids exist, that one set is queried against both supplier and customer;
            // otherwise each type queries its own set. Customers are queried second, so a customer
            // master id replaces a supplier one for the same id.
            Set<Long> ids = asstActIdMap.get("all");
            //依次查询供应商，客户是否有对应的主档
            Arrays.asList("bd_supplier", "bd_customer").forEach(type ->
                    queryAndPutToMap(type, ids != null ? ids : asstActIdMap.get(type), asstActId2MasterIdMap));
        }

        Integer asstActIndex = indexs.get("asstact");
        rows.forEach(row -> {
            // Rows whose id has no entry keep their original asstact value; every row is emitted
            // either way.
            if (asstActIndex != null && !asstActId2MasterIdMap.isEmpty()) {
                Long asstActId = row.getLong(asstActIndex);
                Long asstActMasterId = asstActId2MasterIdMap.get(asstActId);
                if (asstActMasterId != null) {
                    row.set(asstActIndex, asstActMasterId);
                }
            }
            collector.collect(row);
        });
        // Only the queued ids are cleared; the id-to-master map stays for later batches.
        asstActIdMap.clear();
    }

    private void queryAndPutToMap(String type, Set<Long> ids, Map<Long, Long> asstactId2MasterIdMap) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // One IN query per type per batch; each returned pair goes into the shared map.
        DynamicObjectCollection objects = QueryServiceHelper.query(type, "id,masterid", new QFilter[]{new QFilter("id", "in", ids)});
        //存在id相同的主档id返回
        objects.forEach(dynamicObj -> {
            Long l = asstactId2MasterIdMap.put(dynamicObj.getLong("id"), dynamicObj.getLong("masterid"));
        });
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
