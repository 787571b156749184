/*
 * Keeps execution-control records (entity arap_execcontrol) and the operation rule sets of the
 * business objects they reference in step with each other. On save, beginOperationTransaction
 * forces the record enabled and clears the stored filter JSON when the filter text is empty.
 * endOperationTransaction writes one operation log per record. afterExecuteOperationTransaction
 * then deletes and re-registers a rule set on the referenced business object. Delete-process
 * records bind the BillDeleteProcessSettleRecord rule to that object's delete operation. Records
 * on cas_paybill or cas_recbill rebuild the ArApExecControl rule from the control points of every
 * audited, enabled, plugin-mode record for the same object.
 */
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.service.log.OpLogInfo;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * description: 引入bizruleset
 *
 */
public class ExecControlOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are added to the load list so that later events, including the rule-set
        // rebuild, can read them from the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizobj");
        fieldKeys.add("ctrltype");
        fieldKeys.add("ctrlmode");
        fieldKeys.add("ctrlpoint");
        fieldKeys.add("plugin");
        fieldKeys.add("status");
        fieldKeys.add("enable");
        fieldKeys.add("number");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        for (DynamicObject dataEntity : dataEntities) {
            // Only save changes the record here; for other operations the entities pass through
            // untouched.
            if ("save".equals(operationKey)) {
                dataEntity.set("enable", '1');
                // 清空过滤条件
                String datafilter = dataEntity.getString("datafilter");
                // An empty filter expression means there is no filter, so the stored JSON form is
                // cleared as well and no stale condition is left behind.
                if (StringUtils.isEmpty(datafilter)) {
                    dataEntity.set("datafilterjson_tag", null);
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] execControls = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // Logs are collected first and sent in one addLog call, not one call per record.
        List<OpLogInfo> opLogInfos = new ArrayList<>(32);
        OpLogInfo log;
        for (DynamicObject execControl : execControls) {
            log = new OpLogInfo();
            // Each log entry is keyed by the operation name, the arap_execcontrol entity and the
            // record's number.
            log.setOpName(operationKey).setIgnoreLogParam(true).setEntity("arap_execcontrol").
                    setBillNo(execControl.getString("number"));
            opLogInfos.add(log);
        }
        OpLogServiceHelper.addLog(opLogInfos);
    }

    /**
     * 保存之后,执行操作的biz_rule
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // A record without a control point or a business object leaves every rule set
            // untouched.
            if (EmptyUtils.isNotEmpty(dataEntity.getString("ctrlpoint")) && EmptyUtils.isNotEmpty(dataEntity.getString("bizobj"))) {
                DynamicObject bizObj = dataEntity.getDynamicObject("bizobj");
                String ctrltype = dataEntity.getString("ctrltype");
                if ("deleteprocesssr".equals(ctrltype)) {
                    // 先删除旧规则，保存或启用时重新注册删除操作的规则
                    String operationKey = e.getOperationKey();
                    // The delete happens for every operation key, so any operation other than save
                    // or enable leaves the delete rule unregistered.
                    OpBizRuleSetServiceHelper.deleteOpBizRuleSet(bizObj.getString("number"), "BillDeleteProcessSettleRecord");
                    if ("save".equals(operationKey) || "enable".equals(operationKey)) {
                        List<String> ctrlPointOps = new ArrayList<>(1);
                        ctrlPointOps.add("delete");
                        // The rule binds only to the delete operation, and a copy of the list is
                        // passed.
                        OpBizRuleSetServiceHelper.saveOpBizRuleSet(bizObj.getString("number"), "BillDeleteProcessSettleRecord", new ArrayList<>(ctrlPointOps));
                    }
                } else if (bizObj != null && ("cas_paybill".equals(bizObj.getString("number")) || "cas_recbill".equals(bizObj.getString("number")))) {
                    // 收付款单：按已启用的插件管控点重建操作规则
                    OpBizRuleSetServiceHelper.deleteOpBizRuleSet(bizObj.getString("number"), "ArApExecControl");

                    // The set is the union over all qualifying records of the same object, not
                    // just this one, so they share one ArApExecControl rule; when the union is
                    // empty the rule stays deleted.
                    Set<String> ctrlPointOps = this.needProcessOpAction(dataEntity);
                    if (EmptyUtils.isNotEmpty(ctrlPointOps)) {
                        OpBizRuleSetServiceHelper.saveOpBizRuleSet(bizObj.getString("number"),
                                "ArApExecControl", new ArrayList<>(ctrlPointOps));
                    }
                }
            }
        }
    }

    /**
     * Splits a comma-separated control-point string into operation keys and drops empty pieces:
     * "save,,audit" gives {save, audit}. Duplicates collapse, pieces are not trimmed (" audit"
     * keeps its space), and null or empty input gives an empty set.
     */
    private Set<String> getCtrlPointOp(String ctrlPoint) {
        if (EmptyUtils.isNotEmpty(ctrlPoint)) {
            return Arrays.stream(ctrlPoint.split(","))
                    .filter(str -> {
                        return str.length() != 0;
                    })
                    .collect(Collectors.toSet());
        }
        return new HashSet<>(4);
    }

    /**
     * 汇总同一业务对象下已审核、已启用的插件管控点操作
     *
     * @param dataEntity 管控点
     */
    private Set<String> needProcessOpAction(DynamicObject dataEntity) {
        DynamicObject bizObj = dataEntity.getDynamicObject("bizobj");
        Set<String> ctrlPointOps = new HashSet<>(16);

        // A record qualifies when it has the same business object number, is enabled, has status C
        // and control mode plugin, and has a plugin that is neither "" nor " ". Records come from
        // the cache, and only ctrlpoint is read from them.
        QFilter filter = new QFilter("bizobj.number", "=", bizObj.getString("number"));
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("status", "=", Character.valueOf('C'));
        filter.and("ctrlmode", "=", "plugin");
        filter.and("plugin", "not in", Arrays.asList("", " "));
        Map<Object, DynamicObject> execControls = BusinessDataServiceHelper.loadFromCache("arap_execcontrol",
                "ctrlpoint", new QFilter[]{filter});
        for (Map.Entry<Object, DynamicObject> entrySet : execControls.entrySet()) {
            ctrlPointOps.addAll(this.getCtrlPointOp(entrySet.getValue().getString("ctrlpoint")));
        }
        return ctrlPointOps;
    }

}
