/*
 * Keeps profit-center and accounting-organisation data on receivable and payable bills consistent.
 * handleCalOrg and coordinationClearCalOrgWithBOTP fill or clear the entry-level calorg field,
 * filterProfitCenterF7Filter attaches selection listeners to profit-center controls, and
 * planSplitWithProfitCenter decides which bills need their plan split rebuilt. That decision
 * narrows the bills step by step: organisations with profit centers enabled per the remote
 * service, then bills whose split scheme carries a profit-center dimension, then bills with a plan
 * row where such a dimension is still empty. Field keys come from the BillModel of the first
 * bill's entity type, so each batch must share one entity type.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldMapPolicy;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.formplugin.listener.ArApBillBeforeF7SelectListener;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;

public class ProfitCenterHelper {
    private static final Log logger = LogFactory.getLog(ProfitCenterHelper.class);
    public static final String PROFIT_CENTER = "profitcenter";
    public static final String C_PROFIT_CENTER = "cprofitcenter";
    /**
     * Field keys on plan rows; the same strings are matched against scheme plankey values to tell
     * whether a scheme splits by profit center.
     */
    public static final String PLAN_PROFIT_CENTER = "planprofitcenter";
    public static final String PLAN_C_PROFIT_CENTER = "plancprofitcenter";
    public static final String A_PROFIT_CENTER = "a_profitcenter";

    /**
     * Entry-level accounting organisation field, filled by handleCalOrg and cleared by
     * coordinationClearCalOrgWithBOTP.
     */
    private static final String CAL_ORG_FILED_NAME = "calorg";

    /**
     * Fills each entry row's calorg from the bill's head org when calorg is unset or has id 0;
     * rows that already have one are left alone. The entry key comes from the first bill's
     * BillModel, so the array must be non-empty and hold bills of one entity type.
     */
    public static void handleCalOrg(DynamicObject[] entities){
        String orgFiledName = "org";
        String entityName = entities[0].getDataEntityType().getName();

        BillModel billModel = BillModelFactory.getModel(entityName);

        // 分录核算组织为空时，用单据组织补充核算组织
        for (DynamicObject entity : entities) {
            DynamicObjectCollection entry = entity.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject row : entry) {
                if (row.get(CAL_ORG_FILED_NAME) == null || row.getLong("calorg.id") == 0) {
                    logger.info("reset calOrg : {}", entity.get(orgFiledName));
                    row.set(CAL_ORG_FILED_NAME, entity.get(orgFiledName));
                }
            }

        }
    }
    /**
     * 设置利润中心基础资料 F7 的过滤条件
     */
    public static void filterProfitCenterF7Filter(IDataModel model, BasedataEdit... profitCenterControls) {
        // One listener instance per control, each bound to the same model.
        for (BasedataEdit profitCenterControl : profitCenterControls) {
            profitCenterControl.addBeforeF7SelectListener(new ArApBillBeforeF7SelectListener(model));
        }
    }

    /**
     * Runs the split pipeline and stops early at the first stage that leaves no bills, logging
     * which one; only bills surviving every stage reach PlanSplitAndBuilder.splitAndBuild, in one
     * call. isAr selects ar_plansplit_scheme or ap_plansplit_scheme.
     */
    public static void planSplitWithProfitCenter(DynamicObject[] dataEntities, boolean isAr) {
        if(dataEntities == null || dataEntities.length == 0){
            logger.info("dataEntities is null or empty");
            return;
        }
        String entityName = dataEntities[0].getDataEntityType().getName();
        BillModel billModel = BillModelFactory.getModel(entityName);

        //获取单据组织Id集合
        String orgIdFieldName = billModel.HEAD_ORG + ".id";
        // Bills without a head org or with org id 0 contribute no id, and duplicate orgs collapse
        // in the set.
        Set<Long> orgIds = Arrays.stream(dataEntities)
                .filter(bill -> bill.get(billModel.HEAD_ORG) != null && bill.getLong(orgIdFieldName) != 0)
                .map(bill -> bill.getLong(orgIdFieldName))
                .collect(Collectors.toSet());

        //批量获取是否启用利润中心 key:OrgId value:是否启用 true:启用 false:禁用
        Map<Long, Boolean> enableProfitCenterMap = getEnableProfitCenterMap(orgIds);
        if(enableProfitCenterMap == null || enableProfitCenterMap.isEmpty()){
            logger.info("enableProfitCenterMap is null or empty");
            return;
        }

        // Keeps bills whose org maps to true; orgs missing from the service result count as
        // disabled.
        List<DynamicObject> collectEntities = Arrays.stream(dataEntities)
                .filter(bill -> bill.get(billModel.HEAD_ORG) != null
                        && enableProfitCenterMap.containsKey(bill.getLong(orgIdFieldName))
                        && enableProfitCenterMap.get(bill.getLong(orgIdFieldName)))
                .collect(Collectors.toList());
        if(collectEntities.isEmpty()){
            logger.info("collectEntities is empty");
            return;
        }

        //收集单据上的拆分方案Id
        Set<Long> splitSchemeIds = collectEntities.stream()
                .filter(bill -> bill.containsProperty(billModel.HEAD_SPLITSCHEME)
                        && bill.get(billModel.HEAD_SPLITSCHEME) != null)
                .map(bill -> bill.getDynamicObject(billModel.HEAD_SPLITSCHEME).getLong("id"))
                .collect(Collectors.toSet());

        //获取动态规划方案的维度标识key
        String schemeEntityName = isAr? "ar_plansplit_scheme":"ap_plansplit_scheme";
        //map的值存储所有维度标识key
        Map<Long, Set<String>> profitCenterDimensionsBySchemeMap = getProfitCenterDimensionsBySchemeIds(splitSchemeIds, schemeEntityName);
        // Only bills whose scheme id is a key of the map survive, meaning schemes with at least
        // one profit-center plankey; bills without a scheme drop out here.
        List<DynamicObject> machSplitEntities = collectEntities.stream()
                .filter(bill -> bill.containsProperty(billModel.HEAD_SPLITSCHEME)
                        && bill.get(billModel.HEAD_SPLITSCHEME) != null
                        && profitCenterDimensionsBySchemeMap.containsKey(bill.getDynamicObject(billModel.HEAD_SPLITSCHEME).getLong("id")))
                .collect(Collectors.toList());
        if(machSplitEntities.isEmpty()){
            logger.info("machSplitEntities is empty");
            return;
        }

        //需要拆分的单据
        DynamicObject[] needSplitEntities = machSplitEntities.stream().filter(bill ->
                        matchNeedSplitEntities(bill, billModel, profitCenterDimensionsBySchemeMap))
                .toArray(DynamicObject[]::new);
        // Nothing is split when no bill has a plan row lacking a required profit-center value.
        if(needSplitEntities.length > 0){
            //动态规划方案拆分合并
            PlanSplitAndBuilder.splitAndBuild(needSplitEntities);
        }
    }

    /**
     * True when the bill has a plan entry collection and some plan row leaves empty a
     * profit-center field that its scheme lists among its plankeys. With scheme plankeys
     * {planprofitcenter}, a row with planprofitcenter set but plancprofitcenter null gives false,
     * since the scheme does not use plancprofitcenter. Callers must pass only bills whose scheme
     * id is in the map.
     */
    private static boolean matchNeedSplitEntities(DynamicObject bill ,BillModel billModel,  Map<Long, Set<String>> profitCenterDimensionsBySchemeMap){
        //动态规划分录
        if(bill.containsProperty(billModel.P_ENTRY) && bill.getDynamicObjectCollection(billModel.P_ENTRY) != null){
            long splitSchemeId = bill.getDynamicObject(billModel.HEAD_SPLITSCHEME).getLong("id");
            Set<String> planDimensionsMap = profitCenterDimensionsBySchemeMap.get(splitSchemeId);

            DynamicObjectCollection planEntries = bill.getDynamicObjectCollection(billModel.P_ENTRY);
            return planEntries.stream().anyMatch(planEntry -> {
                if(planDimensionsMap.contains(PLAN_PROFIT_CENTER) && planEntry.get(PLAN_PROFIT_CENTER) == null){
                    return true;
                }
                if(planDimensionsMap.contains(PLAN_C_PROFIT_CENTER) && planEntry.get(PLAN_C_PROFIT_CENTER) == null){
                    return true;
                }
                return false;
            });
        }
        return false;
    }

    /**
     * Loads the schemes by id and maps each one having a profit-center dimension to the set of all
     * its plankey values, not just the profit-center ones. A dimension row qualifies when its
     * plankey contains planprofitcenter or plancprofitcenter as a substring. Empty input or no
     * loaded schemes gives an empty map, never null.
     */
    private static Map<Long, Set<String>> getProfitCenterDimensionsBySchemeIds(Set<Long> splitSchemeIds, String entityName){
        Map<Long, Set<String>> profitCenterSplitSchemeMap = new HashMap<>();

        Map<Object, DynamicObject> splitSchemeMap = null;
        if(splitSchemeIds != null && !splitSchemeIds.isEmpty()){
            splitSchemeMap = BusinessDataServiceHelper.loadFromCache(entityName, "plankey",
                    new QFilter[]{new QFilter("id", "in", splitSchemeIds)});
        }
        if(splitSchemeMap == null || splitSchemeMap.isEmpty()){
            logger.info("splitSchemeMap is null or empty");
            return profitCenterSplitSchemeMap;
        }
        profitCenterSplitSchemeMap = splitSchemeMap.entrySet().stream()
                .filter(splitSchemeEntry -> splitSchemeEntry.getValue().getDynamicObjectCollection("d_entry")
                        .stream().anyMatch(dimensionEntry ->
                                dimensionEntry.containsProperty("plankey")
                                        && dimensionEntry.getString("plankey") != null
                                        && (dimensionEntry.getString("plankey").contains(PLAN_PROFIT_CENTER)
                                        || dimensionEntry.getString("plankey").contains(PLAN_C_PROFIT_CENTER))))
                .collect(Collectors.toMap(splitSchemeEntry -> (Long) splitSchemeEntry.getKey(),

                splitSchemeEntry -> splitSchemeEntry.getValue().getDynamicObjectCollection("d_entry").stream()
                        .map(dimensionEntry -> dimensionEntry.getString("plankey")).collect(Collectors.toSet())));

        return profitCenterSplitSchemeMap;
    }

    /**
     * Returns null, not an empty map, for null or empty input, which planSplitWithProfitCenter
     * treats as nothing to do. The 1000-element cuts only bound what is logged; the service
     * receives every id.
     */
    public static Map<Long, Boolean> getEnableProfitCenterMap(Set<Long> orgIds){
        if(orgIds == null || orgIds.isEmpty()){
            return null;
        }
        Set<Long> limitedOrgIds = orgIds.stream().limit(1000).collect(Collectors.toSet());
        logger.info("orgIds size:{}, limitedOrgIds:{}",orgIds.size(), limitedOrgIds);
        //批量获取是否启用利润中心
        Map<Long, Boolean> enableProfitCenterMap = ProfitCenterHelper.batchEnableProfitCenter(new ArrayList<>(orgIds));
        if(enableProfitCenterMap != null && !enableProfitCenterMap.isEmpty()){
            Map<Long, Boolean> limitedMap = enableProfitCenterMap.entrySet().stream().limit(1000)
                    .collect(Collectors.toMap(Map.Entry::getKey, value -> value.getValue()));
            logger.info("enableProfitCenterMapSize:{}, limitedMap:{}", enableProfitCenterMap.size(), limitedMap);
        }
        return enableProfitCenterMap;
    }

    /**
     * 调用利润中心服务，批量获取是否启用利润中心
     * @param orgIds 组织id列表
     * @return 利润中心启用信息Map key:组织id value:true:启用false:禁用
     */
    public static Map<Long,Boolean> batchEnableProfitCenter(List<Long> orgIds){
        // Remote call to the bd application's ProfitCenterService; the returned object is cast
        // unchecked to a map of org id to enabled flag.
        return (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("bd","bd", "ProfitCenterService",
                "batchEnableProfitCenter", new Object[]{orgIds});
    }

    /**
     * 通过BOTP方式生成AP单时，如果BOTP规则中有核算组织字段但源字段为空，则清空核算组织字段值
     * tarEntityName参与单据标识
     * 1、 ap_finapbill
     * 2、 ap_busbill
     */
    public static void coordinationClearCalOrgWithBOTP(String tarEntityName,
                                                 DynamicObject entity,
                                                 ConvertRuleElement convertRuleElement) {
        // Acts only on ap_finapbill and ap_busbill targets; any other name or a null argument just
        // logs and returns.
        if(StringUtils.isEmpty(tarEntityName) || entity == null || convertRuleElement == null ||
                !("ap_finapbill".equals(tarEntityName) || "ap_busbill".equals(tarEntityName))){
            logger.info("entityName:{}, entity is null:{}, convertRuleElement is null:{}"
                    ,tarEntityName, entity == null, convertRuleElement == null);
            return;
        }

        BillModel billModel = BillModelFactory.getModel(tarEntityName);
        FieldMapPolicy fmp = convertRuleElement.getFieldMapPolicy();
        List<FieldMapItem> fieldMaps = fmp.getFieldMaps();

        int count = 0;
        // Only the first mapping whose target is calorg is examined: the loop breaks after it
        // whether or not anything was cleared.
        for (FieldMapItem fieldMapItem : fieldMaps) {
            if (!CAL_ORG_FILED_NAME.equals(fieldMapItem.getTargetFieldKey())) {
                continue;
            }
            String sourceFieldKey = fieldMapItem.getSourceFieldKey();
            // An empty source key means the rule maps nothing into calorg, so every entry row
            // having that property is set to null; count records how many rows were cleared for
            // the log.
            if (StringUtils.isEmpty(sourceFieldKey)) {
                // 如果BOTP规则中有核算组织字段但源字段为空，则清空核算组织字段值
                DynamicObjectCollection entry = entity.getDynamicObjectCollection(billModel.ENTRY);

                for (DynamicObject row : entry) {
                    if (!row.containsProperty(CAL_ORG_FILED_NAME)) {
                        continue;
                    }
                    row.set(CAL_ORG_FILED_NAME, null);
                    count++;
                }
            }
            break;
        }
        logger.info("clear count:{}", count);

    }

}
