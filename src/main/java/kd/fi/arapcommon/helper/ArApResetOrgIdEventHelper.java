/*
 * Re-points the organization columns of a fixed set of rows, grouped by database, to a root org ID
 * supplied per entity. getBaseDataNameAndDBRoot lists the entity names under each database key,
 * and getBaseDataView groups entity names by control view ID. excuteResetOrgId opens its own
 * transaction and dispatches on dbKey to updateFi, updateBase or updateWF. Each of these builds
 * one UPDATE for every entity present in the set, using that entity's root ID from
 * entityAndRootId, and runs it through filterAndExcuteSql, which skips null or zero IDs and,
 * unless isForEvent is true, the ID 100000. Workflow resource content is instead rewritten text,
 * produced by getWFContent splicing the new ID after the orgUnitId marker.
 */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.util.StringUtils;

public class ArApResetOrgIdEventHelper {
    /**
     * Shared by excuteResetOrgId, which logs the full entity-to-root map before any update runs.
     */
    private static final Log logger = LogFactory.getLog(ArApResetOrgIdEventHelper.class);

    /**
     * 获取需要修改orgId的数据实体
     * @return key相应的dbKey，value对应dbKey相应的entityName
     */
    public static Map<String, Set<String>> getBaseDataNameAndDBRoot(boolean isForEvent) {
        // A new map and new sets are built on every call, so callers may change the returned sets
        // without affecting later calls.
        Map<String, Set<String>> result = new HashMap<>(8);
        Set<String> fiData = new HashSet<>(8);
        fiData.add("fcm_checkitem");
        fiData.add("ai_recdatarule");
        fiData.add("ap_payproperty");
        fiData.add("ap_healthcheck");
        fiData.add("ap_accrualaging");
        fiData.add("ar_payproperty");
        fiData.add("ar_accrualaging");
        fiData.add("ar_baddebtaccrualplan");
        fiData.add("ar_rpa_settlescheme");
        result.put("fi", fiData);

        Set<String> baseData = new HashSet<>(8);
        baseData.add("bos_print_meta");
        baseData.add("sch_job");
        baseData.add("bos_assistantdatagroup");
        result.put("basedata", baseData);
        return result;
    }

    /**
     * Groups the given entity names by control view ID. It reads bd_basedataview first, then reads
     * bd_bddefctrlstrtgy only for names still unmatched, and finally adds any leftover names to
     * the view found for ap_payproperty. Null or empty input gives an empty map.
     */
    public static Map<Long, Set<String>> getBaseDataView(Set<String> entityIds) {
        Map<Long, Set<String>> result = new HashMap<>(8);
        if (entityIds == null || entityIds.isEmpty()) {
            return result;
        }
        // Zero means the view of ap_payproperty has not been seen yet; the first non-zero view
        // found for it in either lookup is kept.
        Long fiDefaultViewId = 0L;
        // A copy is needed because matched names are removed as they are found; afterwards it
        // holds only the names neither lookup returned.
        Set<String> copyEntityIds = new HashSet<>(entityIds);
        QFilter[] baseDataFilters = new QFilter[]{new QFilter("basedata", "in", entityIds)};
        Map<Object, DynamicObject> baseDataViews = BusinessDataServiceHelper.loadFromCache("bd_basedataview", "ctrlview.treetype, basedata", baseDataFilters);
        if (baseDataViews != null && !baseDataViews.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> baseData : baseDataViews.entrySet()) {
                DynamicObject value = baseData.getValue();
                if (value == null) {
                    continue;
                }
                DynamicObject baseDataDo = value.getDynamicObject("basedata");
                if (baseDataDo == null) {
                    continue;
                }

                // The entity name is taken from the primary key of the referenced basedata object,
                // so it is comparable with the names in entityIds.
                String entityName = baseDataDo.getPkValue().toString();
                Long viewId = value.getLong("ctrlview.id");
                if (fiDefaultViewId == 0 && "ap_payproperty".equals(entityName)) {
                    fiDefaultViewId = viewId;
                }
                // getOrDefault followed by put creates the set on the first hit for a view and
                // reuses it afterwards. For example, two rows under view 5 for ap_payproperty and
                // ar_payproperty give {5=[ap_payproperty, ar_payproperty]}.
                Set<String> entities = result.getOrDefault(viewId, new HashSet<>(8));
                entities.add(entityName);
                result.put(viewId, entities);
                copyEntityIds.remove(entityName);
            }
        }
        // Returning here skips the second query when every name was already matched through
        // bd_basedataview.
        if (copyEntityIds.isEmpty()) {
            return result;
        }
        // Fallback query against the default control strategies, keyed by basedataid, limited to
        // the names that are still unmatched.
        QFilter[] qFilters = new QFilter[]{ new QFilter("basedataid", "in", copyEntityIds) };
        Map<Object, DynamicObject> defaultCtrlStrategies = BusinessDataServiceHelper.loadFromCache("bd_bddefctrlstrtgy", "ctrlview.treetype, basedataid", qFilters);
        if (defaultCtrlStrategies != null && !defaultCtrlStrategies.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> defaultCtrlStrategy : defaultCtrlStrategies.entrySet()) {
                DynamicObject value = defaultCtrlStrategy.getValue();
                if (value == null) {
                    continue;
                }
                DynamicObject baseDataDo = value.getDynamicObject("basedataid");
                if (baseDataDo == null) {
                    continue;
                }

                String entityName = baseDataDo.getPkValue().toString();
                Long viewId = value.getLong("ctrlview.id");
                if (fiDefaultViewId == 0 && "ap_payproperty".equals(entityName)) {
                    fiDefaultViewId = viewId;
                }
                Set<String> entities = result.getOrDefault(viewId, new HashSet<>(8));
                entities.add(entityName);
                result.put(viewId, entities);
                copyEntityIds.remove(entityName);
            }
        }
        // Example: for {ap_payproperty, fcm_checkitem}, with ap_payproperty found under view 7 and
        // fcm_checkitem in neither table, the result is {7=[ap_payproperty, fcm_checkitem]}. If
        // ap_payproperty was never found, leftover names are left out of the result. result.get is
        // non-null here because fiDefaultViewId was always taken from a row whose view was already
        // put into result.
        if (!copyEntityIds.isEmpty() && fiDefaultViewId != 0L) {
            result.get(fiDefaultViewId).addAll(copyEntityIds);
        }
        return result;
    }

    /**
     * 执行具体修改orgId逻辑
     * @param dbKey 数据库集标识
     * @param entities 需要修改的实体集合
     * @param entityAndRootId 实体对应集团id
     * @param isForEvent false时跳过集团id为100000的数据
     */
    public static void excuteResetOrgId(String dbKey, Set<String> entities, Map<String, Long> entityAndRootId, boolean isForEvent) {
        // 单独开启事务
        try (TXHandle tx = TX.requiresNew("ArApResetOrgIdEventHelper." + dbKey)) {
            // requiresNew runs these updates in a transaction of their own, named after dbKey,
            // separate from any transaction the caller holds.
            logger.info("ArApResetOrgIdEventHelper.excuteResetOrgId.entityAndRootId:" + entityAndRootId);
            try {
                // Only "fi", "base" and "wf" match a case. Any other key runs no update.
                switch (dbKey) {
                    case "fi":
                        updateFi(entities, entityAndRootId, isForEvent);
                        break;
                    case "base":
                        updateBase(entities, entityAndRootId, isForEvent);
                        break;
                    case "wf":
                        updateWF(entities, entityAndRootId, isForEvent);
                        break;
                }
            } catch (Exception e) {
                // Marking rollback before rethrowing undoes the updates that already ran for this
                // dbKey when the handle closes, so a failure part way leaves none of them applied;
                // the exception still reaches the caller.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 修改财务域相关实体orgId
     */
    private static void updateFi(Set<String> entities, Map<String, Long> entityAndRootId, boolean isForEvent) {
        // Each block runs only when its entity is in the set and uses that entity's own root ID. A
        // missing map key yields null, which filterAndExcuteSql turns into a no-op.
        if (entities.contains("ar_payproperty")) {
            Long rootOrgId = entityAndRootId.get("ar_payproperty");
            // The root ID is concatenated into the SQL text and written to both the creating and
            // owning org columns of the listed FIDs on the AR route.
            String sql = "update t_ar_payproperty set fcreateorgid = " + rootOrgId + ", forgid = " + rootOrgId +
                    " where FID in (503272215320499200,503272964926511104,503273213631960064," +
                    "503273589181552640,1855010514183143424)";
            filterAndExcuteSql(DBRouteConst.AR, rootOrgId, isForEvent, sql);
        }
        // 应收款项账龄维护
        if (entities.contains("ar_accrualaging")) {
            Long rootOrgId = entityAndRootId.get("ar_accrualaging");
            String sql = "update t_ar_accrualaging set fcreateorgid = " + rootOrgId + ", forgid = " + rootOrgId + " where FID in (1513190301324293120,1530657671860979712)";
            filterAndExcuteSql(DBRouteConst.AR, rootOrgId, isForEvent, sql);
        }
        // 坏账准备计提方案 集团
        if (entities.contains("ar_baddebtaccrualplan")) {
            Long rootOrgId = entityAndRootId.get("ar_baddebtaccrualplan");
            String sql = "update t_ar_baddebtaccrualplan set fcreateorgid = " + rootOrgId + ", forgid = " + rootOrgId + " where FID = 1544107390520048640";
            filterAndExcuteSql(DBRouteConst.AR, rootOrgId, isForEvent, sql);
        }
        // 默认方案组织分录
        if (entities.contains("ar_rpa_settlescheme")) {
            Long rootOrgId = entityAndRootId.get("ar_rpa_settlescheme");
            // Only the org column of a single entry row in t_ar_rpaschemeorgentry changes; no
            // header table is touched.
            String sql = "update t_ar_rpaschemeorgentry set forgid = " + rootOrgId + " where FENTRYID = 1743569978138826754";
            filterAndExcuteSql(DBRouteConst.AR, rootOrgId, isForEvent, sql);
        }
        // ai_recdatarule is handled by two blocks with different FID lists, both on the FI route
        // with the same root ID. FUSEORG is also set here, unlike the other finance tables.
        if (entities.contains("ai_recdatarule")) {
            Long rootOrgId = entityAndRootId.get("ai_recdatarule");
            String sql = "update T_AI_RECDATARULE set FCREATEORGID = " + rootOrgId + ", FORGID = " + rootOrgId +
                    ", FUSEORG = " + rootOrgId + " WHERE FID = 874515865658216448";
            filterAndExcuteSql(DBRouteConst.FI, rootOrgId, isForEvent, sql);
        }
        if (entities.contains("fcm_checkitem")) {
            Long rootOrgId = entityAndRootId.get("fcm_checkitem");
            String sql = "update t_fcm_checkitem set FCREATEORGID = " + rootOrgId + ", FORGID = " + rootOrgId +
                    " WHERE FID in (1072964685428456448,1072995342728853504,1072998682418247680,1072999881737533440," +
                    "1073005516617186304,1073096384560789504,1073096737092040704," +
                    "1073097127783070720,1073097499683617792)";
            filterAndExcuteSql(DBRouteConst.FI, rootOrgId, isForEvent, sql);
        }
        if (entities.contains("ap_payproperty")) {
            Long rootOrgId = entityAndRootId.get("ap_payproperty");
            String sql = "update t_ap_payproperty set fcreateorgid = " + rootOrgId + ", forgid = " + rootOrgId +
                    " where FID in (503318221366006784,503319431607260160,503319710780135424,503320404845171712,503321651635591168," +
                    "503321910306706432,503322248392775680,503322667848340480,612769728418586624," +
                    "503318643782752256,748989939932240896,754280801553625088,1783255780082862080)";
            filterAndExcuteSql(DBRouteConst.AP, rootOrgId, isForEvent, sql);
        }
        if (entities.contains("ai_recdatarule")) {
            Long rootOrgId = entityAndRootId.get("ai_recdatarule");
            String sql = "update T_AI_RECDATARULE set FCREATEORGID = " + rootOrgId + ", FORGID = " + rootOrgId +
                    ", FUSEORG = " + rootOrgId + " WHERE FID in (872230884571376640,1834114279414971392)";
            filterAndExcuteSql(DBRouteConst.FI, rootOrgId, isForEvent, sql);
        }
        // The entity ap_healthcheck is written to table t_ap_healthchecks, and only its owning org
        // column changes.
        if (entities.contains("ap_healthcheck")) {
            Long rootOrgId = entityAndRootId.get("ap_healthcheck");
            String sql = "update t_ap_healthchecks set forgid = " + rootOrgId +
                    " WHERE FID in (1212281587136225280,1212281364200579072,1212281160768446464,1212280956992380928,1212280745465241600," +
                    "1212280520893816832,1212280247794294784,1212280018038710272,1212279832667250688," +
                    "1212279641977413632,1212279448368340992,1212279256436989952,1212278847039365120,1212278596857520128," +
                    "1212278317927915520,1212277828477804544,1212277500021858304,1212200383238135808,1212276733336642560," +
                    "1212276344449164288,1212275907696288768,1212275496318952448,1212275209780880384,1212274909560988672)";
            filterAndExcuteSql(DBRouteConst.AP, rootOrgId, isForEvent, sql);
        }
        // 应付款项账龄维护
        if (entities.contains("ap_accrualaging")) {
            Long rootOrgId = entityAndRootId.get("ap_accrualaging");
            String sql = "update t_ap_accrualaging set FCREATEORGID = " + rootOrgId + ", FORGID = " + rootOrgId + " WHERE FID = 1513190836777530368";
            filterAndExcuteSql(DBRouteConst.AP, rootOrgId, isForEvent, sql);
        }

    }

    /**
     * 修改基础域相关实体orgId
     */
    private static void updateBase(Set<String> entities, Map<String, Long> entityAndRootId, boolean isForEvent) {
        // bos_print_meta is handled by two blocks covering different FIDs. These keys are strings,
        // so they are quoted, unlike the numeric FID lists in updateFi.
        if (entities.contains("bos_print_meta")) {
            Long rootOrgId = entityAndRootId.get("bos_print_meta");
            String sql = "update t_svc_printmeta set FORGID = " + rootOrgId +
                    " WHERE FID in ('2P53L48BGDJE','2P53L3LLYYMR','2P53L51PAVXM','2P53L5KAEH82'," +
                    "'2P53L1Z6374C','2P53L6+3V1A/','2P53L2R4KG=4')";
            filterAndExcuteSql(DBRouteConst.BASEDATA, rootOrgId, isForEvent, sql);
        }
        if (entities.contains("bos_assistantdatagroup")) {
            Long rootOrgId = entityAndRootId.get("bos_assistantdatagroup");
            // Only the creating org changes for this single row; its FID is compared as a quoted
            // string.
            String sql = "update t_bas_assistantdata set FCREATEORGID = " + rootOrgId + " WHERE FID = '829631011070476288'";
            filterAndExcuteSql(DBRouteConst.BASEDATA, rootOrgId, isForEvent, sql);
        }
        if (entities.contains("bos_print_meta")) {
            Long rootOrgId = entityAndRootId.get("bos_print_meta");
            String sql = "update t_svc_printmeta set FORGID = " + rootOrgId +
                    " WHERE FID in ('2P8HDTE8V8T3','2P8HDUB83YBK','2P8HDRXH6V1/','2P8HDVZ2ALK8'," +
                    "'2P8HDV2B1XAB','2P8HDX+1I4DR','2P8HDXQXGE8C')";
            filterAndExcuteSql(DBRouteConst.BASEDATA, rootOrgId, isForEvent, sql);
        }
        // 定时任务 执行组织
        if (entities.contains("sch_job")) {
            // For scheduled jobs the run-by org column is set, not an owning or creating org
            // column.
            Long rootOrgId = entityAndRootId.get("sch_job");
            String sql = "update T_SCH_JOB set FRUNBYORGID = " + rootOrgId + " WHERE FID in ('104CGO9KJNK5','1LVIUEXV8AB3','1LVQJL7FK1IR'," +
                    "'0U4KE8V+ZOH+','18J+X1SVCM4S','0U4KE8V+ZOH+','1V/IOABE1G/E')";
            filterAndExcuteSql(DBRouteConst.BASEDATA, rootOrgId, isForEvent, sql);
        }
    }

    /**
     * wf_model updates the org unit column with the ID written as quoted text. wf_resource
     * rewrites stored content rows rather than a column.
     */
    private static void updateWF(Set<String> entities, Map<String, Long> entityAndRootId, boolean isForEvent) {
        if (entities.contains("wf_model")) {
            Long rootOrgId = entityAndRootId.get("wf_model");
            String sql = "update t_wf_model set FORGUNITID = '" + rootOrgId + "' WHERE fid in ('1497787062223408128'," +
                    "'1495714846451330048','1497840483228087296')";
            filterAndExcuteSql(DBRouteConst.WF, rootOrgId, isForEvent, sql);
        }
        if (entities.contains("wf_resource")) {
            Long rootOrgId = entityAndRootId.get("wf_resource");
            // This path does its own null and zero check because it bypasses filterAndExcuteSql,
            // so the isForEvent rule does not apply to it.
            if (rootOrgId == null || rootOrgId == 0L) {
                return;
            }
            Map<String, String> wfResourceContent = getWFContent(rootOrgId);
            for (Map.Entry<String, String> entry : wfResourceContent.entrySet()) {
                String id = entry.getKey();
                String value = entry.getValue();
                // The rewritten content goes in as a bind parameter because it is arbitrary text.
                // Only the id read back from the same table is concatenated.
                String sql = "update t_wf_gebytearray set FCONTENT = ? WHERE fid = " + id;
                DB.execute(DBRouteConst.WF, sql, new Object[]{value});
            }
        }
    }

    /**
     * This is the single gate for every column update. It returns without running anything when
     * the root ID is null or zero or the SQL is empty. When isForEvent is false it also skips root
     * 100000. Example: root 100000 runs with isForEvent true and is skipped with false.
     */
    private static void filterAndExcuteSql(DBRoute key, Long rootOrgId, boolean isForEvent, String sql) {
        if (rootOrgId == null || rootOrgId == 0L || StringUtils.isEmpty(sql)) {
            return;
        }
        if (!isForEvent && rootOrgId == 100000L) {
            return;
        }
        DB.execute(key, sql);
    }

    /**
     * 获取工作流资源中orgUnitId替换为集团id后的内容
     * @return key主键，value重新组装后的存储内容
     */
    public static Map<String, String> getWFContent(Long rootOrgId) {
        // Each row's content is rebuilt as the text before the first orgUnitId, then
        // orgUnitId":<root>, then the text from the first comma after the marker. Example:
        // ..."orgUnitId":"123","x":1 with root 9 becomes ..."orgUnitId":9,"x":1. Rows without the
        // marker, or with no comma after it, are left out and so are not updated.
        Map<String, String> result = new HashMap<>(8);
        try (DataSet getWFContent = DB.queryDataSet("getWFContent", DBRouteConst.WF, "select fid,fcontent from t_wf_gebytearray where fid in (1497787063565584384,1495714846812163072,1497840483546977280)")) {
            for (Row row : getWFContent) {
                String id = row.getString("fid");
                String content = row.getString("fcontent");
                int orgUnitIdIndex = content.indexOf("orgUnitId");
                int valueIndex = content.indexOf(",", orgUnitIdIndex);
                if ("".equals(content) || orgUnitIdIndex == -1 || valueIndex == -1) {
                    continue;
                }
                String updateValue = content.substring(0, orgUnitIdIndex) + "orgUnitId\":" + rootOrgId + content.substring(valueIndex);
                result.put(id, updateValue);
            }
        }
        return result;
    }
}
