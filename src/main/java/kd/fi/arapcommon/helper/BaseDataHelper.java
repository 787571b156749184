/*
 * Base-data and permission lookups shared by receivable and payable forms and operations: the
 * filter that keeps the base data an org may use, the current user's function permission in one
 * org or several, and the field mapping from a source bill to a journal. The mapping is kept as
 * rows of arap_journalfieldmap (billentity, journalentity, journalfield, billfield).
 */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataHelper {

    /** Org view type of the accounting org, under which receivable and payable permissions are granted. */
    private static final String ORG_VIEW_TYPE = "10";

    /**
     * 基础资料在组织下的可用过滤
     */
    public static QFilter getBasedataFilter(String entity, Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
    }

    /**
     * 当前用户在组织下是否有功能权限
     */
    public static boolean checkCurrentUserPermission(long orgId, String appId, String entity, String permissionItem) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, ORG_VIEW_TYPE,
                appId, entity, permissionItem) == 1;
    }

    /**
     * 当前用户在各组织下是否有功能权限，每个组织一项
     */
    public static Map<Long, Boolean> loadCurrentUserOrgPermissionMap(String appId, String entity, String permissionItem,
            Set<Long> orgIds) {
        Map<Long, Boolean> perms = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            perms.put(orgId, checkCurrentUserPermission(orgId, appId, entity, permissionItem));
        }
        return perms;
    }

    /**
     * 单据到流水的字段映射：流水字段 -> 单据字段，未配置时为空
     */
    public static Map<String, String> getMapperProperties(String billEntity, String journalEntity) {
        Map<String, String> mapper = new LinkedHashMap<>(8);
        QFilter filter = new QFilter("billentity", "=", billEntity).and("journalentity", "=", journalEntity);
        for (DynamicObject row : QueryServiceHelper.query("arap_journalfieldmap", "journalfield,billfield",
                new QFilter[] { filter })) {
            mapper.put(row.getString("journalfield"), row.getString("billfield"));
        }
        return mapper;
    }
}
