/*
 * Narrows the choices offered when a user opens the lookup list for a bill's department field or
 * one of its profit-center fields. The form registers one instance per data model, and
 * beforeF7Select sends each lookup to a filter by field name. The profit-center filter reads the
 * bill's header org from the shared model and asks the bd ProfitCenterService which profit centers
 * map to it. The department filter reads an orgRelation entry already placed in the list's custom
 * parameters. It resolves the orgs related to that org, adds the org itself if it is
 * administrative, adds the bill creator's departments, and restricts the list to those ids.
 */
package kd.fi.arapcommon.formplugin.listener;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * 对部门字段、利润中心字段做过滤
 **/
public class ArApBillBeforeF7SelectListener implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(ArApBillBeforeF7SelectListener.class);
    private final String HEAD_DEPARTMENT = "department";
    private IDataModel model = null;

    public ArApBillBeforeF7SelectListener(IDataModel model) {
        this.model = model;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name alone picks the filter; any other field opens its lookup with no
        // change made here.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case HEAD_DEPARTMENT:
                filterDepartment(beforeF7SelectEvent);
                break;

            case "profitcenter":
            case "cprofitcenter":
            case "planprofitcenter":
            case "plancprofitcenter":
            case "a_profitcenter":
                filterProfitCenter(beforeF7SelectEvent);
                break;
        }
    }

    private void filterProfitCenter(BeforeF7SelectEvent beforeF7SelectEvent) {
        String entityName = model.getDataEntityType().getName();
        BillModel billModel = BillModelFactory.getModel(entityName);
        // The header org field name comes from the BillModel of the current entity; an unset org
        // becomes 0, so the method returns without adding any filter.
        long orgId = model.getValue(billModel.HEAD_ORG) == null ? 0 : ((DynamicObject) model.getValue(billModel.HEAD_ORG)).getLong("id");
        logger.info("orgId is:{}", orgId);
        if (orgId == 0) {
            return;
        }

        Set<Long> allOrgIds = new HashSet<>();
        allOrgIds.add(orgId);
        // The service is called with a one-element set holding just this org, and its result is
        // cast to a map from org id to profit-center ids.
        Map<Long, List<Long>> orgIdProIdsMap = (Map<Long, List<Long>>) DispatchServiceHelper.invokeBizService(
                "bd",
                "bd",
                "ProfitCenterService",
                "getProfitCenterIdsByUnitMapping",
                new Object[]{allOrgIds}
        );

        // A null reply is treated as an empty map, so the loop below runs without a null check.
        orgIdProIdsMap = orgIdProIdsMap == null ? Collections.emptyMap() : orgIdProIdsMap;

        // limitedMap feeds only the log line below; capping it at 1000 entries keeps that line
        // bounded, while the full map is still used to build the filter.
        Map<Long, List<Long>> limitedMap = orgIdProIdsMap.entrySet().stream()
                .limit(1000)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        logger.info("orgIdProIdsMapSize:{}, limitedMap:{}", orgIdProIdsMap.size(), limitedMap);

        Set<Long> allProIds = new HashSet<>();
        // Ids from every list are merged into one set; if the service mapped nothing, the set
        // stays empty and is still passed to the filter.
        for (List<Long> proIds : orgIdProIdsMap.values()) {
            allProIds.addAll(proIds);
        }

        beforeF7SelectEvent.addCustomQFilter(new QFilter("id","in",allProIds));

    }

    /**
     * 部门根据组织的业务关系过滤
     *
     * @param beforeF7SelectEvent
     */
    private void filterDepartment(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (showParameter == null) {
            logger.warn("beforeF7SelectEvent.getFormShowParameter() is null");
            return;
        }
        Map<String, Object> customParams = showParameter.getCustomParams();
        // Without an orgRelation entry the list is left unfiltered; the entry is expected to hold
        // the keys orgpkid, number, directtype, fromtype and totype.
        Map<String, Object> orgRelation = (Map<String, Object>) customParams.get("orgRelation");
        if (orgRelation == null) {
            logger.info("orgRelation is null");
            return;
        }
        Long orgPkId = (Long) orgRelation.get("orgpkid");
        if (orgPkId == 0) {
            return;
        }
        // String.valueOf turns a missing key into the text "null" rather than a null reference.
        String relationTypeNumber = String.valueOf(orgRelation.get("number"));
        String directType = String.valueOf(orgRelation.get("directtype"));
        String fromType = String.valueOf(orgRelation.get("fromtype"));
        String toType = String.valueOf(orgRelation.get("totype"));

        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgPkId);
        param.setNumber(relationTypeNumber);
        param.setToViewType(toType);
        param.setFromViewType(fromType);
        param.setDirectViewType(directType);
        logger.info("ListFilterParameter filter:{}, param : {}", showParameter.getListFilterParameter().getQFilters().toString(), param);
        // These are the orgs linked to orgPkId through the given relation type and view types;
        // when there are none, no filter is set at all.
        List<Long> subDeptIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        if (CollectionUtils.isNotEmpty(subDeptIds)) {
            Set<Long> orgSet = new HashSet<>(subDeptIds);
            // The starting org itself is included only when its bos_org record has
            // fisadministrative set.
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id, fisadministrative", new QFilter[]{new QFilter("id", "=", orgPkId)});
            if (org != null && org.getBoolean("fisadministrative")) {
                orgSet.add(org.getLong("id"));
            }

            // The creator's own departments are added so they stay selectable even when the
            // relation does not return them.
            List<Long> operatorDept = getOperatorDept();
            if (CollectionUtils.isNotEmpty(operatorDept)) {
                orgSet.addAll(operatorDept);
            }
            logger.info("orgSet.size:{}", orgSet.size());
            // The full id set is written to the log only when it has fewer than 500 entries.
            if (orgSet.size() < 500) {
                logger.info("orgSet:{}", orgSet);
            }
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgSet));
            // The relation entry is removed only after the explicit id filter has been set; on the
            // empty branch below it stays in the custom parameters.
            customParams.remove("orgRelation");
        } else {
            logger.info("subDeptIds is empty");
        }

    }

    /**
     * 根据单据创建人获取其所在部门
     */
    private List<Long> getOperatorDept() {
        // Returns null when the bill has no creator object; the caller guards this with
        // isNotEmpty.
        Object creator = model.getValue("creator");
        if (!(creator instanceof DynamicObject)) {
            return null;
        }
        DynamicObject creatorObj = (DynamicObject) creator;
        return UserServiceHelper.getUserDepartments(creatorObj.getLong("id"), Boolean.FALSE, Boolean.FALSE);
    }

}
