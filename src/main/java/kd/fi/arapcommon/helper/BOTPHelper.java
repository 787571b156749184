/*
 * Conversion (BOTP) helpers over the platform's link tracker and push service. findSourceBills and
 * findTargetBills give, per linked entity, the ids of the bills directly upstream or downstream;
 * findAllTargetBillEntityNum and isPushedBy answer from them per bill. loadTargetRowIdsMap walks
 * the link-down tree of source entry rows and keeps the rows of one target entity. push4Result and
 * pushWithResult push source bills through a rule (the default rule when ruleId is blank) and load
 * the generated target bills without saving them: push4Result returns them under "trgBills" and,
 * when any source bill failed, the convert result under "convertResult"; pushWithResult throws
 * on a failed push. getConvertReport joins the fail messages of the bill reports, one per line.
 * cleanTransferBotpRelation removes the links between transferred source and target bills.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * BOTP单据关联及下推
 */
public class BOTPHelper {

    /**
     * Shared by pushRows, which logs each push outcome, and by cleanTransferBotpRelation, which
     * logs the ids before removing links.
     */
    private static final Log logger = LogFactory.getLog(BOTPHelper.class);

    /**
     * 查找直接上游单据
     * @return key为上游单据实体标识，value为上游单据id
     */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        // A blank entity or no ids skips the tracker and gives an empty map, so callers such as
        // findAllTargetBillEntityNum and isPushedBy can call get or entrySet on the result without
        // a null check.
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new HashMap<>(0);
        }
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(entityNumber, billIds);
        // The tracker result is passed through as is; only a null result is replaced by an empty
        // map.
        return sourceBills == null ? new HashMap<>(0) : sourceBills;
    }

    /**
     * 查找直接下游单据
     * @return key为下游单据实体标识，value为下游单据id
     */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new HashMap<>(0);
        }
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityNumber, billIds);
        return targetBills == null ? new HashMap<>(0) : targetBills;
    }

    /**
     * 查找每张源单的下游单据实体标识
     * @return key为源单id，value为其下游单据实体标识；没有下游单据的源单不在结果中
     */
    public static Map<Long, Set<String>> findAllTargetBillEntityNum(String srcEntityName, Long[] srcIds) {
        // Keyed by source id; a bill without downstream bills is never put, so containsKey later
        // means "already found targets".
        Map<Long, Set<String>> result = new HashMap<>(8);
        if (srcIds == null) {
            return result;
        }
        for (Long srcId : srcIds) {
            // An id already in the result is not looked up again, but an id whose earlier lookup
            // found no targets is looked up once more; e.g. srcIds {1, 1, 2}, where only bill 1
            // has targets, makes three tracker calls and gives {1: its target entities}.
            if (srcId == null || result.containsKey(srcId)) {
                continue;
            }
            Set<String> entityNums = new HashSet<>(4);
            for (Map.Entry<String, HashSet<Long>> entry : findTargetBills(srcEntityName, new Long[]{srcId}).entrySet()) {
                // Entity keys with a null or empty id set are dropped, so each value set names
                // only entities that hold at least one bill.
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    entityNums.add(entry.getKey());
                }
            }
            if (!entityNums.isEmpty()) {
                result.put(srcId, entityNums);
            }
        }
        return result;
    }

    /**
     * 单据是否由指定源单实体下推生成
     * @param billId 单据id
     * @param srcEntity 源单实体标识
     * @param billEntities 该单据可能的实体标识，逐个按其查找上游单据
     * @return 任一实体下该单据的直接上游含源单实体时为true
     */
    public static boolean isPushedBy(long billId, String srcEntity, String... billEntities) {
        // A null entity array gives false. A blank entry in it gives an empty map from
        // findSourceBills, so that entry is passed over.
        if (StringUtils.isBlank(srcEntity) || billEntities == null) {
            return false;
        }
        for (String billEntity : billEntities) {
            // Matches the source entity by exact key in the upstream map of this one bill.
            HashSet<Long> srcIds = findSourceBills(billEntity, new Long[]{billId}).get(srcEntity);
            if (srcIds != null && !srcIds.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查找源单分录行关联的目标单分录行（含间接下游）
     * @param srcEntity 源单实体标识
     * @param srcEntryKey 源单分录标识
     * @param srcEntryIds 源单分录id
     * @param targetEntity 目标单实体标识
     * @return key为源单分录id，value为目标单分录id；没有关联的分录不在结果中
     */
    public static Map<Long, Set<Long>> loadTargetRowIdsMap(String srcEntity, String srcEntryKey, Long[] srcEntryIds, String targetEntity) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (srcEntryIds == null || srcEntryIds.length == 0) {
            return result;
        }
        // Used both as the query filter value and as the membership test for link nodes below, so
        // duplicate entry ids collapse here.
        Set<Long> entryIdSet = new HashSet<>(Arrays.asList(srcEntryIds));
        // 分录所属单据
        Set<Long> billIds = new HashSet<>(16);
        // Finds the bills that own the given entry rows, because loadLinkDownNodes needs the bill
        // ids alongside the entry ids.
        for (DynamicObject row : QueryServiceHelper.query(srcEntity, "id",
                new QFilter[]{new QFilter(srcEntryKey + ".id", "in", entryIdSet)})) {
            billIds.add(row.getLong("id"));
        }
        if (billIds.isEmpty()) {
            return result;
        }
        // Rows in the link tree are matched to the target entity by this main-table id, compared
        // with BFRowId.getMainTableId in collectTargetRows.
        Long targetTableId = EntityMetadataCache.loadTableDefine(targetEntity, targetEntity).getTableId();
        List<BFRowLinkDownNode> nodes = BFTrackerServiceHelper.loadLinkDownNodes(srcEntity, srcEntryKey,
                billIds.toArray(new Long[0]), srcEntryIds, OperateOption.create());
        if (nodes == null) {
            return result;
        }
        for (BFRowLinkDownNode node : nodes) {
            Long srcEntryId = node.getRowId().getEntryId();
            // Nodes for entry rows that were not asked for are skipped.
            if (!entryIdSet.contains(srcEntryId)) {
                continue;
            }
            Set<Long> targetRowIds = new HashSet<>(4);
            // Each root gets a fresh visited set, so a target row reachable from two source rows
            // is listed under both.
            collectTargetRows(node, targetTableId, targetRowIds, new HashSet<>());
            if (!targetRowIds.isEmpty()) {
                // Merges the rows when several nodes carry the same source entry id.
                result.computeIfAbsent(srcEntryId, k -> new HashSet<>(4)).addAll(targetRowIds);
            }
        }
        return result;
    }

    private static void collectTargetRows(BFRowLinkDownNode node, Long targetTableId, Set<Long> targetRowIds, Set<BFRowLinkDownNode> visited) {
        // A node without child links ends the walk; a node already visited from this root also
        // stops it, so a node reached twice is walked only once.
        if (node.getTNodes() == null || !visited.add(node)) {
            return;
        }
        for (Map.Entry<BFRowId, BFRowLinkDownNode> child : node.getTNodes().entrySet()) {
            BFRowId rowId = child.getKey();
            // Target rows are collected at any depth, and the walk still goes on below them, so a
            // target row pushed from another target row is collected too.
            if (targetTableId != null && targetTableId.equals(rowId.getMainTableId())) {
                targetRowIds.add(rowId.getEntryId());
            }
            if (child.getValue() != null) {
                collectTargetRows(child.getValue(), targetTableId, targetRowIds, visited);
            }
        }
    }

    /**
     * 下推并加载目标单（不保存）
     * @param ruleId 转换规则id，为空时用默认规则
     * @return trgBills：目标单列表；convertResult：有源单下推失败时的转换结果
     */
    public static Map<String, Object> push4Result(String srcEntity, String tarEntity, String ruleId, List<Long> srcIds,
                                                  Map<String, String> customParam) {
        Map<String, Object> resultMap = new HashMap<>(4);
        // With no source ids nothing is pushed and the map holds only an empty "trgBills" list.
        if (srcIds == null || srcIds.isEmpty()) {
            resultMap.put("trgBills", new ArrayList<DynamicObject>(0));
            return resultMap;
        }
        ConvertOperationResult result = push(srcEntity, tarEntity, ruleId, srcIds, customParam);
        // A partial failure, where the push succeeds overall but one bill report fails, still
        // records the convert result, so the caller gets both the built bills and the failures.
        if (!result.isSuccess() || hasFailReport(result)) {
            resultMap.put("convertResult", result);
        }
        // Target bills are loaded whenever the overall push succeeded, even if some bill reports
        // failed.
        resultMap.put("trgBills", result.isSuccess() ? loadTargetBills(result, tarEntity) : new ArrayList<DynamicObject>(0));
        return resultMap;
    }

    /**
     * 下推并加载目标单（不保存），下推失败时抛出异常
     */
    public static PushResult pushWithResult(String srcEntity, String tarEntity, String ruleId, List<Long> srcIds) {
        // Pushes without custom parameters.
        ConvertOperationResult result = push(srcEntity, tarEntity, ruleId, srcIds, null);
        if (!result.isSuccess() || hasFailReport(result)) {
            // The joined bill fail messages are preferred; when none has text, the result's own
            // message is shown instead.
            String report = getConvertReport(result);
            throw new KDBizException(String.format(ResManager.loadKDString("下推失败：%s", "BOTPHelper_0", "fi-arapcommon"),
                    StringUtils.isBlank(report) ? result.getMessage() : report));
        }
        // Reached only when every bill report succeeded; the loaded bills and the convert result
        // are returned together.
        return new PushResult(loadTargetBills(result, tarEntity), result);
    }

    /**
     * 获取下推失败的源单报告信息，每条一行；没有失败时为空串
     */
    public static String getConvertReport(ConvertOperationResult convertResult) {
        StringBuilder report = new StringBuilder();
        // A null result or null report list gives an empty string.
        if (convertResult == null || convertResult.getBillReports() == null) {
            return report.toString();
        }
        for (SourceBillReport billReport : convertResult.getBillReports()) {
            // Failed reports with a blank message are left out, so a failed push can still give a
            // blank report. This is why callers fall back to getMessage.
            if (!billReport.isSuccess() && StringUtils.isNotBlank(billReport.getFailMessage())) {
                // A newline goes only between messages; e.g. two failures give "msgA\nmsgB" with
                // no trailing newline.
                if (report.length() > 0) {
                    report.append('\n');
                }
                report.append(billReport.getFailMessage());
            }
        }
        return report.toString();
    }

    /**
     * 清理整单转付源单与目标单的BOTP关联
     */
    public static void cleanTransferBotpRelation(String entityKey, Set<Long> srcBillIds, Set<Long> tarBillIds) {
        // If either side is empty, nothing is removed and nothing is logged.
        if (srcBillIds == null || srcBillIds.isEmpty() || tarBillIds == null || tarBillIds.isEmpty()) {
            return;
        }
        logger.info("cleanTransferBotpRelation: entityKey={}, srcBillIds={}, tarBillIds={}", entityKey, srcBillIds, tarBillIds);
        // The same entity key is used for both sides, so only links between bills of that one
        // entity are removed.
        BFTrackerServiceHelper.removeLinks(entityKey, srcBillIds.toArray(new Long[0]), entityKey, tarBillIds.toArray(new Long[0]));
    }

    private static ConvertOperationResult push(String srcEntity, String tarEntity, String ruleId, Collection<Long> srcIds,
                                               Map<String, String> customParam) {
        // Turns the id collection into one selected row per bill before pushing.
        return pushRows(srcEntity, tarEntity, ruleId, wholeBills(srcIds), customParam);
    }

    /** 整单下推的选中行：每张源单一行 */
    static List<ListSelectedRow> wholeBills(Collection<Long> srcIds) {
        // Only the primary key is set on each row; no entry key or entry id is given.
        List<ListSelectedRow> selectedRows = new ArrayList<>(srcIds.size());
        for (Long srcId : srcIds) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(srcId);
            selectedRows.add(row);
        }
        return selectedRows;
    }

    /** 按选中行下推（不保存），ruleId为空时用默认规则 */
    static ConvertOperationResult pushRows(String srcEntity, String tarEntity, String ruleId, List<ListSelectedRow> selectedRows,
                                           Map<String, String> customParam) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(srcEntity);
        args.setTargetEntityNumber(tarEntity);
        // Setting no rule id leaves the rule choice to the push service.
        if (StringUtils.isNotBlank(ruleId)) {
            args.setRuleId(ruleId);
        }
        args.setHasRight(true);
        args.setSelectedRows(selectedRows);
        // Each custom parameter is copied into the push arguments; null means none.
        if (customParam != null) {
            for (Map.Entry<String, String> param : customParam.entrySet()) {
                args.addCustomParam(param.getKey(), param.getValue());
            }
        }
        // The push only builds the target bills. Nothing is saved here, and callers load the
        // results through loadTargetBills.
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        logger.info("BOTPHelper push {} -> {}, success={}", srcEntity, tarEntity, result.isSuccess());
        return result;
    }

    private static boolean hasFailReport(ConvertOperationResult result) {
        // A null report list counts as no failure.
        if (result.getBillReports() == null) {
            return false;
        }
        for (SourceBillReport billReport : result.getBillReports()) {
            if (!billReport.isSuccess()) {
                return true;
            }
        }
        return false;
    }

    static List<DynamicObject> loadTargetBills(ConvertOperationResult result, String tarEntity) {
        // Fills the referenced data of each loaded target object through loadRefence, so fields
        // pointing at other data come back populated.
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(objs, dType);
            }
        };
        // The target type comes from metadata of tarEntity, so tarEntity must name the entity the
        // rule converts into.
        MainEntityType targetType = MetadataServiceHelper.getDataEntityType(tarEntity);
        List<DynamicObject> targetBills = result.loadTargetDataObjects(refDataProvider, targetType);
        // Copies into a new list, so the caller can modify it; a null load gives an empty list.
        return targetBills == null ? new ArrayList<>(0) : new ArrayList<>(targetBills);
    }
}
