/*
 * Runs one registered period-end check plugin, chosen by check item code, for each requested
 * organization whose payables or receivables initialization is finished. It returns a result for
 * each organization plus an overall success flag. The code picks the plugin class and app id from
 * two static maps sharing the same keys, and resolves the accounting period from the period type
 * and period numbers. It then maps organization numbers to ids, keeps only those with a finished
 * init record, and builds a CheckContext for each. Plugins are created by reflection, so a failure
 * while loading or running any plugin aborts the whole request with an error result.
 */
package kd.fi.arapcommon.api;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

@ApiController(value = "ClosePeriodCheckItemApi", desc = "期末检查项API")
public class ClosePeriodCheckItemApi implements IBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(ClosePeriodCheckItemApi.class);

    // 检查项编码映射：AP008/AR010 -> 检查插件类名
    private static final Map<String, String> CHECK_ITEM_PLUGIN_MAP = new HashMap<>();
    
    // 检查项编码映射：AP008/AR010 -> 期末检查bizAppId
    private static final Map<String, String> CHECK_ITEM_BIZAPP_MAP = new HashMap<>();

    static {
        // 注册支持的检查项编码
        CHECK_ITEM_PLUGIN_MAP.put("AP008", "kd.fi.ap.opplugin.checkitem.ApJournalGenCheckPlugin");
        // A code added here needs a matching entry in CHECK_ITEM_BIZAPP_MAP. Validation checks
        // only this map and then reads the app id from the other, so a missing entry would pass a
        // null app id into CheckContext.
        CHECK_ITEM_PLUGIN_MAP.put("AR010", "kd.fi.ar.opplugin.checkitem.ArJournalGenCheckPlugin");
        
        // 注册期末检查bizAppId
        CHECK_ITEM_BIZAPP_MAP.put("AP008", "+HKZHSKFXOX");
        // These values are passed unchanged into CheckContext as the app id for each code.
        CHECK_ITEM_BIZAPP_MAP.put("AR010", "/BBRH+122=39");
    }

    @ApiPostMapping("/executeCheckItem")
    public CustomApiResult<@ApiResponseBody Object> executeCheckItem(
            @ApiParam(value = "checkItemCode", required = true, example = "AP008") String checkItemCode,
            @ApiParam(value = "orgNumbers", required = true) List<String> orgNumbers,
            @ApiParam(value = "periodtypeNumber", required = true) String periodtypeNumber,
            @ApiParam(value = "periodNumber", required = true) String periodNumber,
            @ApiParam(value = "asstactNumber", required = false) String asstactNumber,
            @ApiParam(value = "asstactType", required = false) String asstactType) {

        try {
        	logger.info("---ClosePeriodCheckItemApi param---- checkItemCode={}, orgNumbers={}, periodtypeNumber={}, periodNumber={}, asstactNumber={}, asstactType={}",
                    checkItemCode, orgNumbers, periodtypeNumber, periodNumber, asstactNumber, asstactType);
        	
            // 参数校验
            String pluginClassName = CHECK_ITEM_PLUGIN_MAP.get(checkItemCode);
            // Keys are case-sensitive, so "ap008" is rejected as unsupported.
            if (pluginClassName == null) {
                return CustomApiResult.fail("param_error", 
                    String.format(ResManager.loadKDString("不支持的检查项编码: %1$s，支持的编码: AP008/AR010", "ClosePeriodCheckItemApi_0", "fi-arapcommon", new Object[0]), checkItemCode));
            }
            if (orgNumbers == null || orgNumbers.isEmpty()) {
                return CustomApiResult.fail("param_error", ResManager.loadKDString("orgNumbers不能为空", "ClosePeriodCheckItemApi_1", "fi-arapcommon", new Object[0]));
            }

            // 根据periodtypeNumber+periodNumber查询会计期间
            DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,begindate,enddate",
                    new QFilter[]{new QFilter("periodtype.number", "=", periodtypeNumber)
                            .and("number", "=", periodNumber)});

            // If several periods match, only the first one returned is used.
            if (periods.isEmpty()) {
                return CustomApiResult.fail("no_data", String.format(ResManager.loadKDString("未找到会计期间: periodtypeNumber=%1$s, periodNumber=%2$s", "ClosePeriodCheckItemApi_2", "fi-arapcommon", new Object[0]), periodtypeNumber, periodNumber));
            }

            DynamicObject period = periods.get(0);
            Long periodId = period.getLong("id");
            Date periodStartDate = period.getDate("begindate");
            Date periodEndDate = period.getDate("enddate");
            
            // 根据checkItemCode判断是AP还是AR，并查询应付/应收初始化单已结束初始化的组织
            String app = checkItemCode.startsWith("AP") ? "ap" : "ar";
            String initEntity = "ar".equals(app) ? "ar_init" : "ap_init";
            
            // 根据orgNumbers查询组织id
            DynamicObjectCollection orgObjs = QueryServiceHelper.query("bos_org", "id,number",
                    new QFilter[]{new QFilter("number", "in", orgNumbers)});
            
            if (orgObjs.isEmpty()) {
                return CustomApiResult.fail("no_data", String.format(ResManager.loadKDString("未找到组织: orgNumbers=%s", "ClosePeriodCheckItemApi_3", "fi-arapcommon", new Object[0]), orgNumbers));
            }
            
            List<Long> orgIds = new ArrayList<>();
            Map<Long, String> orgIdToNumber = new HashMap<>();
            // The map lets each init record, which carries only an org id, be reported with its
            // organization number.
            for (DynamicObject orgObj : orgObjs) {
                Long orgId = orgObj.getLong("id");
                String orgNumber = orgObj.getString("number");
                orgIds.add(orgId);
                orgIdToNumber.put(orgId, orgNumber);
            }
            
            // Organizations without a finished init record are dropped silently. The call fails
            // only when none of them qualify.
            DynamicObjectCollection inits = QueryServiceHelper.query(initEntity, "org",
                    new QFilter[]{new QFilter("org", "in", orgIds)
                            .and("isfinishinit", "=", Boolean.TRUE)});
            
            if (inits.isEmpty()) {
                return CustomApiResult.fail("no_data", ResManager.loadKDString("未找到已结束初始化的组织", "ClosePeriodCheckItemApi_4", "fi-arapcommon", new Object[0]));
            }

            // 遍历每个组织，执行检查
            List<Map<String, Object>> orgResults = new ArrayList<>();
            
            // One check runs for each init record, so an organization that appears in several
            // finished init records is checked once per record.
            for (DynamicObject init : inits) {
                Long orgId = init.getLong("org");
                // Falls back to an empty string if an org id from the init records is not in the
                // map.
                String orgNumber = orgIdToNumber.getOrDefault(orgId, "");

                // 构造检查上下文
                String bizAppId = CHECK_ITEM_BIZAPP_MAP.get(checkItemCode);
                // The third argument is the same constant for every organization and check item.
                CheckContext context = new CheckContext(
                        orgId,
                        bizAppId,
                        "602227897360493568",
                        periodId,
                        periodStartDate,
                        periodEndDate
                );

                // 执行检查插件
                CheckResult checkResult = executePlugin(pluginClassName, context);

                Map<String, Object> resultMap = new HashMap<>(8);
                resultMap.put("orgId", orgId);
                resultMap.put("orgNumber", orgNumber);
                resultMap.put("isSuccess", checkResult.getIsSuccess());
                resultMap.put("onlineViewId", checkResult.getOnlineViewId());
                resultMap.put("onlineQueryParams", checkResult.getOnlineQueryParams());
                resultMap.put("messages", checkResult.getMessages());
                orgResults.add(resultMap);
            }

            // True only when every organization reported Boolean.TRUE. A null isSuccess counts as
            // a failure, and the list is never empty because inits was checked above.
            boolean allSuccess = orgResults.stream().allMatch(r -> Boolean.TRUE.equals(r.get("isSuccess")));
            
            Map<String, Object> summaryResult = new HashMap<>(8);
            summaryResult.put("checkItemCode", checkItemCode);
            summaryResult.put("isSuccess", allSuccess);
            summaryResult.put("orgResults", orgResults);

            return CustomApiResult.success(summaryResult);

        } catch (Exception e) {
            logger.error("ClosePeriodCheckItemApi执行异常", e);
            return CustomApiResult.fail("error", e.getMessage());
        }
    }

    /**
     * 通过反射执行检查插件
     */
    private CheckResult executePlugin(String pluginClassName, CheckContext context) throws Exception {
        // A new plugin instance is built on each call, so plugin state is not carried between
        // organizations. The class needs a public no-argument constructor and must implement
        // IClosePeriodCheckPlugin, or the cast fails.
        try {
            Class<?> pluginClass = Class.forName(pluginClassName);
            Constructor<?> constructor = pluginClass.getConstructor();
            IClosePeriodCheckPlugin plugin = (IClosePeriodCheckPlugin) constructor.newInstance();
            return plugin.execute(context);
        } catch (Throwable t) {
            // Checked and runtime exceptions, including ClassNotFoundException and
            // InvocationTargetException, are rethrown unchanged. Only Errors get wrapped in a
            // RuntimeException naming the plugin class.
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw new RuntimeException(String.format(ResManager.loadKDString("检查项插件执行异常: %s", "ClosePeriodCheckItemApi_5", "fi-arapcommon", new Object[0]), pluginClassName), t);
        }
    }
}
