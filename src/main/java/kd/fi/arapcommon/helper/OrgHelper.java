/*
 * Resolves which organisations the current user, or a given one, may use for a function point and
 * permission item. It then narrows them to enabled orgs carrying a bos_org function flag, which is
 * the accounting flag unless a caller passes another. The initialisation variants narrow further,
 * to orgs whose ar_init or ap_init record has isfinishinit set. Every path starts with
 * PermissionServiceHelper.getAllPermOrgs: an all-orgs grant queries bos_org with only the enable
 * and flag filters, and otherwise the granted id list is added as an id filter. The id-returning
 * getAuthorizedBankOrgIds overloads feed the initialised-org methods, which then query the init
 * entity chosen by getInitEntityKey.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class OrgHelper {

    /**
     * Boolean function-flag field names on bos_org; the attributes arguments are used directly as
     * the QFilter field, so any value passed there must be such a flag field name.
     */
    public static final String ORGTYPE_BANKROLL = "fisbankroll";
    public static final String ORGTYPE_SALE = "fissale";
    public static final String ORGTYPE_ACCOUNT = "fisaccounting";

    /**
     * 获取当前登录用户有权限且期初已初始化的组织列表
     * @param isAr true为应收单，false应付单
     * @param entityID 功能点主实体
     * @param permissionItem 功能点权限项
     * @return 已初始化的组织
     */
    @SdkDeprecated
    public static List<DynamicObject> getAuthorizedInitializedOrgs(String entityID, String permissionItem,
                                                                   boolean isAr) {
        // isAr picks both the permission app ("ar" or "ap") here and the init entity below, so the
        // two always refer to the same side.
        List<Long> idList = getAuthorizedBankOrgIds(isAr? "ar": "ap", entityID, permissionItem);
        // Each returned org is the org reference of a finished init record whose org is in the
        // permitted id list; permitted orgs without such a record are left out.
        DynamicObject[] initInfos = BusinessDataServiceHelper.load(getInitEntityKey(isAr),
                "id,org", new QFilter[] {
                new QFilter("org", "in", idList),
                new QFilter("isfinishinit", "=", Boolean.TRUE)});
        List<DynamicObject> orgs = new ArrayList<>(64);
        for (DynamicObject initInfo : initInfos) {
            orgs.add(initInfo.getDynamicObject("org"));
        }
        return orgs;
    }

	/**
	 * 获取当前登录用户有权限且应收、应付期初已初始化的组织列表
	 * @param entityID 功能点主实体
	 * @param permissionItem 功能点权限项
	 * @return 已初始化的组织
	 */
	public static List<DynamicObject> getAuthorizedInitializedOrgs(String entityID, String permissionItem) {
		// Permissions are fetched separately for the ar and ap apps, because a user can hold the
		// item in one app and not in the other.
		List<Long> arIdList = getAuthorizedBankOrgIds("ar", entityID, permissionItem);
		List<Long> apIdList = getAuthorizedBankOrgIds("ap", entityID, permissionItem);

		QFilter[] filterAr = new QFilter("org", "in", arIdList)
				.and(new QFilter("isfinishinit", "=", Boolean.TRUE))
				.toArray();
		DynamicObject[] arInitInfos = BusinessDataServiceHelper.load("ar_init", "id,org",
				filterAr);

		QFilter[] filterAp = new QFilter("org", "in", apIdList)
				.and(new QFilter("isfinishinit", "=", Boolean.TRUE))
				.toArray();

		DynamicObject[] apInitInfos = BusinessDataServiceHelper.load("ap_init", "id,org",
				filterAp);

		// AR results come first, then AP; nothing is de-duplicated, so an org that is finished in
		// both ar_init and ap_init appears once for each record.
		return Stream.concat(Stream.of(arInitInfos), Stream.of(apInitInfos))
				.map(dyb -> dyb.getDynamicObject("org"))
				.collect(Collectors.toList());
	}

    /**
     *
     * 获取当前登录用户有权限的银行组织
     * @param entityID 功能点标识
     * @param permissionItem 功能点权限项
     * @return 有权限的银行组织
     */
    public static DynamicObject getAuthorizedBankOrg(String appId, String entityID, String permissionItem)
    {
        // 当前登录用户所拥有的权限
        Long userId = RequestContext.get().getCurrUserId();
        // The enable and accounting-flag filters apply in both branches; the overloads taking
        // attributes let callers choose another flag.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityID, permissionItem);

        // 启用状态
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);

        // 功能属性（财务组织）
        QFilter functionFilter = new QFilter(OrgHelper.ORGTYPE_ACCOUNT, "=", Boolean.TRUE);
        String selector = "id,number,name,fisaccounting,fisbankroll,fissale,fispurchase";

        DynamicObject org;
        // An all-orgs grant carries no id list to filter on, so the query drops the id filter and
        // any enabled accounting org may match.
        if (result.hasAllOrgPerm())
        {
            // 查询所有权限组织
            org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", selector, new QFilter[] { enableFilter, functionFilter });
        }
        else
        {
            // 查询有权限的组织
            List<Long> orgIdList = result.getHasPermOrgs();
            QFilter pkFilter = new QFilter("id", "in", orgIdList);

            // Only one org is returned, so this method does not give the whole permitted set; the
            // collection and id variants do.
            org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", selector, new QFilter[] {enableFilter, functionFilter, pkFilter });
        }

        return org;
    }

    @Deprecated
    @SdkDeprecated
    public static DynamicObjectCollection getAuthorizedBankOrg(String entityID, String permissionItem)
    {
        Long userId = RequestContext.get().getCurrUserId();
        // Uses the current user and the accounting flag; the overload it calls fixes the app id to
        // "ar".
        return getAuthorizedBankOrg(userId, entityID, permissionItem, OrgHelper.ORGTYPE_ACCOUNT);
    }

    /**
     *
     * 获取当前登录用户有权限的银行组织
     * @param appid 应用标识
     * @param entityID 功能点标识
     * @param permissionItem 功能点权限项
     * @return 有权限的银行组织
     */
    @Deprecated
    public static DynamicObjectCollection getAuthorizedBankOrgByAppId(String appid, String entityID, String permissionItem)
    {
        // 当前登录用户所拥有的权限
        Long userId = RequestContext.get().getCurrUserId();
        // Takes the user from the request context and fixes the flag to accounting, so only appId,
        // entity and permission item vary.
        return getAuthorizedBankOrgByAppId(userId, appid, entityID, permissionItem, OrgHelper.ORGTYPE_ACCOUNT);
    }

    /**
     *
     * 获取指定用户有权限的财务组织（旧方法，根据userid获取）
     * @param userId 指定用户
     * @param entityID 功能点
     * @param permissionItem 权限项
     * @param attributes 组织属性
     * @return 有权限的财务组织
     */
    @Deprecated
    public static DynamicObjectCollection getAuthorizedBankOrg(Long userId, String entityID,
        String permissionItem, String attributes)
    {
        // The app id is hard-coded to "ar", so permissions granted only under the ap app are not
        // considered here.
        return getAuthorizedBankOrgByAppId(userId, "ar", entityID, permissionItem, attributes);
    }

    /**
     * 获取指定用户有权限的财务组织
     * @param appid 应用标识
     * @param userId 指定用户
     * @param entityID 功能点
     * @param permissionItem 权限项
     * @param attributes 组织属性
     * @return 有权限的财务组织
     */
    @Deprecated
    public static DynamicObjectCollection getAuthorizedBankOrgByAppId(Long userId, String appid, String entityID,
                                                                    String permissionItem, String attributes)
    {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, entityID, permissionItem);

        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter functionFilter = new QFilter(attributes, "=", Boolean.TRUE);

        String selector = "id,number,name,fisaccounting,fisbankroll,fissale,fispurchase";
        // Filled batch by batch below; it stays empty when no org is permitted, because the batch
        // loop then never runs.
        DynamicObjectCollection orgColl = new DynamicObjectCollection();
        if (result.hasAllOrgPerm())
        {
            // Only the values of the returned map are copied, in the map's iteration order.
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", selector,
                new QFilter[] {enableFilter, functionFilter});

            for (DynamicObject org : orgMap.values())
            {
                orgColl.add(org);
            }
        }
        else
        {
            List<Long> orgIdList = result.getHasPermOrgs();
            // Ids go into in-filters of at most 1000 entries each: 2500 ids give the sublists
            // [0,1000), [1000,2000) and [2000,2500), and Math.min caps the last one at the list
            // size.
            int batchSize = 1000;
            for (int i = 0; i < orgIdList.size(); i += batchSize)
            {
                List<Long> subList = orgIdList.subList(i, Math.min(i + batchSize, orgIdList.size()));
                QFilter pkFilter = new QFilter("id", "in", subList);
                Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", selector,
                    new QFilter[] {enableFilter, functionFilter, pkFilter });

                for (DynamicObject org : orgMap.values())
                {
                    orgColl.add(org);
                }
            }
        }

        return orgColl;
    }

    @SdkDeprecated
    public static boolean checkloginOrg(boolean isAr) {
        // Looks only at the org in the current request context, not at the permitted org list.
        long orgId = RequestContext.get().getOrgId();
        QFilter orgFilter = new QFilter("org", "=" , orgId);
        QFilter statusFilter = new QFilter("isfinishinit", "=", Boolean.TRUE);

        // True when that org has a finished record in ar_init or in ap_init, depending on isAr.
        return QueryServiceHelper.exists(getInitEntityKey(isAr), new QFilter[] {orgFilter, statusFilter});
    }

    /**
     * 获取当前登录用户有权限且期初已初始化的组织id列表
     * @param isAr true为应收单，false应付单
     * @param entityID 功能点标识
     * @param permissionItem 功能点权限项
     * @return 已初始化的组织id
     */
    @SdkDeprecated
    public static List<Long> getAuthorizedInitializedOrgIds(String entityID, String permissionItem, boolean isAr) {
        List<Long> idList = getAuthorizedBankOrgIds(isAr? "ar": "ap", entityID, permissionItem);
        // 找出期初已经初始化了的组织
        List<Long> orgIds = new ArrayList<>(idList.size());
        // An empty permitted list skips the query and returns an empty list.
        if (!idList.isEmpty()) {
            // Only the org column is read, so each finished init record adds one id; no sort is
            // given, so the order is the data set's.
            try (DataSet rows = QueryServiceHelper.queryDataSet("getAuthorizedInitializedOrgIds", getInitEntityKey(isAr),
                "id,org",
                new QFilter[] {
                    new QFilter("org", "in", idList),
                    new QFilter("isfinishinit", "=", Boolean.TRUE)},
                "")) {
                for (Row row : rows) {
                    orgIds.add(row.getLong("org"));
                }
            }
        }
        return orgIds;
    }

    /**
     *
     * 获取当前登录用户有权限的银行组织id
     * @param entityID 功能点标识
     * @param permissionItem 功能点权限项
     * @return 有权限的银行组织id列表
     */
    public static List<Long> getAuthorizedBankOrgIds(String appId, String entityID, String permissionItem)
    {
        // 当前登录用户所拥有的权限
        Long userID = RequestContext.get().getCurrUserId();
        // Uses the current user and the accounting flag, giving the enabled accounting orgs the
        // user may use for the item in appId.
        return getAuthorizedBankOrgIds(userID, appId, entityID, permissionItem, OrgHelper.ORGTYPE_ACCOUNT);
    }

    /**
     * @param userID 指定用户
     * @param appId 应用标识
     * @param entityID 功能点
     * @param permissionItem 权限项
     * @param attributes 组织属性
     * @return 有权限的财务组织
     */
    public static List<Long> getAuthorizedBankOrgIds(Long userID, String appId, String entityID,
        String permissionItem, String attributes)
    {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appId, entityID, permissionItem);

        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter functionFilter = new QFilter(attributes, "=", Boolean.TRUE);

        List<Long> orgIds = new ArrayList<>(10);
        if (result.hasAllOrgPerm()) {
            // 虽然属性无法区分，但是带了属性过滤
            try (DataSet rows = QueryServiceHelper.queryDataSet("getAuthorizedBankOrgIds", "bos_org",
                "id", new QFilter[] {enableFilter, functionFilter}, "")) {

                for (Row row : rows) {
                    orgIds.add(row.getLong("id"));
                }
            }
        } else {
            // All permitted ids go into a single in-filter together with the enable and flag
            // filters.
            List<Long> orgIdList = result.getHasPermOrgs();
            QFilter pkFilter = new QFilter("id", "in", orgIdList);
            try (DataSet rows = QueryServiceHelper.queryDataSet("getAuthorizedBankOrgIds", "bos_org",
                "id", new QFilter[] {enableFilter, functionFilter, pkFilter}, "")) {

                for (Row row : rows) {
                    orgIds.add(row.getLong("id"));
                }
            }
        }
        return orgIds;
    }

    /**
     * Maps the receivable/payable flag to the init entity whose isfinishinit marks a finished
     * opening.
     */
    private static String getInitEntityKey(boolean isAr) {
        return isAr ? "ar_init" : "ap_init";
    }
}
