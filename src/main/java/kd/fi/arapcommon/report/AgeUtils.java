/*
 * Builds the aging-band lists used by aging analysis reports. A band list comes from either the
 * default aging group shared by the selected organizations or a personalized scheme. Both paths
 * end in buildLangAgingGroup, which loads the aging group and turns each of its rate rows into an
 * AcctageGroup with translated label, start day and end day. The receivable or payable choice
 * picks between ar_accrualaging and ap_accrualaging.
 */
package kd.fi.arapcommon.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.arapcommon.report.acctage.AccrualRateRow;
import kd.fi.arapcommon.report.acctage.AcctageGroup;
import kd.fi.arapcommon.report.acctage.AcctageHelper;

/**
 * @description 账龄分析工具类
 */
public class AgeUtils {

    /**
     * 组织账龄默认分组：取所选组织可用且默认的账龄分组，
     * 各组织的分组不一致或没有默认分组时给出提示并返回空列表
     */
    public static List<AcctageGroup> getDefaultAgingGroup(IFormView view, IDataModel model, boolean isAr) {
        // Every failure path shows a tip and returns this list empty, so callers must treat an
        // empty list as having no usable bands.
        List<AcctageGroup> groups = new ArrayList<>(8);
        DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("orgs");
        List<Long> ids = new ArrayList<>(8);
        List<Long> groupIds = new ArrayList<>(8);
        for (DynamicObject org : orgs) {
            // Each row of the multi-select orgs field holds the organization in fbasedataid.
            long orgId = ((DynamicObject) org.get("fbasedataid")).getLong("id");
            ids.add(orgId);
        }
        if (ids.size() > 0) {
            String entityName = isAr ? "ar_accrualaging" : "ap_accrualaging";
            // Only enabled, default groups are considered; receivables also filter grouptype with
            // ftlike "1".
            QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
            filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
            if (isAr) {
                filter.and(new QFilter("grouptype", "ftlike", "1"));
            }
            // The first organization's groups form the reference set that every other organization
            // must match.
            DynamicObjectCollection standardGroups = BaseDataServiceHelper.queryBaseData(entityName, ids.get(0), filter, "id");
            for (DynamicObject standardGroup : standardGroups) {
                groupIds.add(standardGroup.getLong("id"));
            }
            if (ids.size() > 1) {
                for (int i = 1; i < ids.size(); i++) {
                    DynamicObjectCollection validateGroups = BaseDataServiceHelper.queryBaseData(entityName, ids.get(i), filter, "id");
                    // Together with the membership check below, the count check requires the same
                    // set of ids. Example: {5,7} against {7,5} passes, but {5} or {5,8} fails.
                    if (validateGroups.size() != groupIds.size()) {
                        view.showTipNotification(ResManager.loadKDString("所选组织的账龄分组不一致，请重新选择。", "AcctageFormRpt_15", "fi-arapcommon"));
                        return groups;
                    }
                    for (DynamicObject group : validateGroups) {
                        if (!groupIds.contains(group.getLong("id"))) {
                            view.showTipNotification(ResManager.loadKDString("所选组织的账龄分组不一致，请重新选择。", "AcctageFormRpt_15", "fi-arapcommon"));
                            return groups;
                        }
                    }
                }
            }
            if (groupIds.size() < 1) {
                view.showTipNotification(ResManager.loadKDString("组织没有默认的账龄分组，请先维护账龄分组。", "AcctageFormRpt_18", "fi-arapcommon"));
                return groups;
            } else {
                // When several default groups match, only the first id is used to build the bands.
                groups.addAll(buildLangAgingGroup(groupIds.get(0), isAr));
            }
        }
        return groups;
    }

    /**
     * 获取个性化账龄方案
     */
    public static List<AcctageGroup> getPersonalizeAgingGroup(boolean isAr, String groupKey) {
        // If the first group from the helper has a non-zero id, the bands are rebuilt from that
        // aging group with translated labels; otherwise the helper's groups are returned as they
        // are.
        List<AcctageGroup> groups = AcctageHelper.getGroupsWithAgingGroup(groupKey);
        if (!groups.isEmpty()) {
            Long groupId = groups.get(0).getGroupId();
            if (groupId != null && !groupId.equals(0L)) {
                groups = buildLangAgingGroup(groupId, isAr);
            }
        }
        return groups;
    }

    /**
     * 构建应收应付账龄配置方案
     *
     * @param groupId 账龄分组ID
     * @param isAr    true=应收,false=应付
     */
    public static List<AcctageGroup> buildLangAgingGroup(Long groupId, boolean isAr) {
        List<AcctageGroup> groups = new ArrayList<>(8);
        // The groupbasis and daysofyear values from this record control how each row's section
        // label is translated.
        DynamicObject agingGroup = BusinessDataServiceHelper.loadSingle(groupId, isAr ? "ar_accrualaging" : "ap_accrualaging");
        String groupbasis = agingGroup.getString("groupbasis");
        Integer daysofyear = agingGroup.getInt("daysofyear");
        List<AccrualRateRow> fromAgeBaseData = AccrualRateRow.createFromAgeBaseData(agingGroup);
        for (AccrualRateRow row : fromAgeBaseData) {
            // A row marked daymore gets a null end day, which makes it the open-ended last band.
            AcctageGroup group = new AcctageGroup(row.getTranslatedSection(groupbasis, daysofyear), row.getStartdays(), row.isDaymore() ? null : row.getEnddays());
            group.setGroupId(groupId);
            groups.add(group);
        }
        return groups;
    }
}
