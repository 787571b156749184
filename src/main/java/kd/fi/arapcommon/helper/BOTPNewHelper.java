/*
 * Conversion (BOTP) helpers on top of BOTPHelper. loadNearTargetRowIds gives, per source entry
 * row, the rows of one target entity pushed directly from it (indirect downstream rows are left
 * out). pushAndShow pushes whole bills or chosen entry rows to a target entity and opens each
 * target bill built, new and not yet saved; when no target is built it shows why instead.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * BOTP关联查询及下推展示
 */
public class BOTPNewHelper {

    /**
     * 查找源单分录行直接关联的目标单分录行
     * @return key为源单分录id，value为直接下游目标单分录id；没有关联的分录不在结果中
     */
    public static Map<Long, List<Long>> loadNearTargetRowIds(String srcEntity, String srcEntryKey, Long[] srcBillIds,
                                                            Long[] srcEntryIds, String targetEntity) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        if (srcBillIds == null || srcBillIds.length == 0 || srcEntryIds == null || srcEntryIds.length == 0) {
            return result;
        }
        Long targetTableId = EntityMetadataCache.loadTableDefine(targetEntity, targetEntity).getTableId();
        List<BFRowLinkDownNode> nodes = BFTrackerServiceHelper.loadLinkDownNodes(srcEntity, srcEntryKey, srcBillIds,
                srcEntryIds, OperateOption.create());
        for (BFRowLinkDownNode node : nodes == null ? new ArrayList<BFRowLinkDownNode>(0) : nodes) {
            for (BFRowId rowId : node.getTNodes().keySet()) {
                if (targetTableId.equals(rowId.getMainTableId())) {
                    result.computeIfAbsent(node.getRowId().getEntryId(), k -> new ArrayList<>(4)).add(rowId.getEntryId());
                }
            }
        }
        return result;
    }

    /**
     * 整单下推并打开目标单
     */
    public static void pushAndShow(String srcEntity, String tarEntity, Set<Long> srcBillIds, Map<String, String> customParam,
                                   IFormView view) {
        pushAndShow(srcEntity, tarEntity, null, BOTPHelper.wholeBills(srcBillIds), customParam, view);
    }

    /**
     * 按选中行下推并打开目标单
     * @param ruleId 转换规则id，为空时用默认规则
     */
    public static void pushAndShow(String srcEntity, String tarEntity, String ruleId, List<ListSelectedRow> selectedRows,
                                   Map<String, String> customParam, IFormView view) {
        ConvertOperationResult result = BOTPHelper.pushRows(srcEntity, tarEntity, ruleId, selectedRows, customParam);
        List<DynamicObject> targets = result.isSuccess() ? BOTPHelper.loadTargetBills(result, tarEntity) : new ArrayList<>(0);
        if (targets.isEmpty()) {
            String report = BOTPHelper.getConvertReport(result);
            view.showErrorNotification(StringUtils.isBlank(report) ? result.getMessage() : report);
            return;
        }
        for (DynamicObject target : targets) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(tarEntity);
            parameter.setPkId(target.getPkValue());
            parameter.setStatus(OperationStatus.ADDNEW);
            view.showForm(parameter);
        }
    }
}
