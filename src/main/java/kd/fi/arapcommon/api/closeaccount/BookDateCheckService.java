/*
 * Moves AR or AP booking dates forward to each organization's current period date, and is callable
 * from script. checkBookDate first reads a loosely typed request body. bizType may be a string or
 * a list, organization keys may be numbers or strings, and dates may be any objects. It then reads
 * org and currentdate for all requested organizations in a single query on ar_closeaccount or
 * ap_closeaccount. It compares each supplied date with its organization's current date through
 * getDiffDays. The reply, under data, maps every original date string to either itself or the
 * current date string, grouped by organization ID.
 */
package kd.fi.arapcommon.api.closeaccount;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

@KSObject
public class BookDateCheckService {

    private static final Log logger = LogFactory.getLog(BookDateCheckService.class);

    private static final String BIZ_TYPE_AP = "AP";
    private static final String BIZ_TYPE_AR = "AR";
    /**
     * This one pattern is used to format the current dates and to parse both sides in getDiffDays,
     * so a request date in any other pattern fails to parse and aborts the whole call with
     * KDBizException.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final String PARAM_BIZ_TYPE = "bizType";
    private static final String PARAM_ORG_BOOK_DATE_MAP = "orgBookDateMap";

    private static final String RESULT_DATA = "data";

    /**
     * 检查记账日期是否小于组织当前期间日期，小于则替换为当前期间日期
     * <p>
     *     【请求示例】
     *     {
     *         "bizType": "AP",                    // 业务类型：AP-应付，AR-应收
     *         "orgBookDateMap": {                 // 组织ID -> 日期列表
     *             "12345": [
     *                 "2024-01-01",               // 日期如果小于组织当前期间日期，则替换为当前期间日期
     *                 "2024-01-03"
     *             ],
     *             "67890": [
     *                 "2024-01-22"                // 日期如果大于等于组织当前期间日期，则保持不变
     *             ]
     *         }
     *     }
     * <p>
     *     【返回示例】
     *     {
     *         "data": {
     *             "12345": {
     *                 "2024-01-01": "2024-01-15",  // 替换为当前期间日期
     *                 "2024-01-03": "2024-01-15"
     *             },
     *             "67890": {
     *                 "2024-01-22": "2024-01-22"   // 保持原日期
     *             }
     *         }
     *     }
     * </p>
     */
    @KSMethod
    public Map<String, Object> checkBookDate(Map<String, Object> requestBody) {
        Map<String, Object> result = new HashMap<>(4);

        // 1. 解析参数
        String bizType = null;
        Object bizTypeObj = requestBody.get(PARAM_BIZ_TYPE);
        // A string is taken as given; a list contributes only its first element, so ["AR","AP"]
        // resolves to AR. Any other type, or an empty list, leaves bizType null and is rejected by
        // the validation below.
        if (bizTypeObj instanceof String) {
            bizType = (String) bizTypeObj;
        } else if (bizTypeObj instanceof List) {
            List<String> bizTypeList = (List<String>) bizTypeObj;
            if (!bizTypeList.isEmpty()) {
                // 若入参为列表则取第一项
                bizType = bizTypeList.get(0);
            }
        }
        // 解析 orgBookDateMap 参数 兼容处理不同的类型
        List<Object> invalidOrgIds = new ArrayList<>();
        Object orgBookDateMapObj = requestBody.get(PARAM_ORG_BOOK_DATE_MAP);
        Map<Long, List<String>> orgBookDateMap = new HashMap<>(0);
        // When orgBookDateMap is missing or not a Map, the map stays empty, and the call later
        // returns an empty data map rather than failing.
        if (orgBookDateMapObj instanceof Map) {
            Map<Object, Object> rawMap = (Map<Object, Object>) orgBookDateMapObj;
            orgBookDateMap = new HashMap<>(rawMap.size());
            for (Map.Entry<Object, Object> entry : rawMap.entrySet()) {
                Long orgId = null;
                // 兼容 key 为 Long, Integer, String
                if (entry.getKey() instanceof Long) {
                    orgId = (Long) entry.getKey();
                } else if (entry.getKey() instanceof Number) {
                    // 处理 Integer 或其它 Number 类型
                    orgId = ((Number) entry.getKey()).longValue();
                } else if (entry.getKey() instanceof String) {
                    try {
                        orgId = Long.parseLong((String) entry.getKey());
                    } catch (NumberFormatException e) {
                        // 转换失败的组织ID统一记录日志
                        invalidOrgIds.add(entry.getKey());
                    }
                }
                // Entries without a usable ID are skipped here, so they never reach the query or
                // the reply.
                if (orgId == null) {
                    continue;
                }
                // 处理日期列表
                List<String> dateList;
                // A value that is not a list gives the organization an empty date list, so it
                // still appears in the reply with an empty mapping. Null items are dropped, and
                // every other item is kept via toString, so it must already read as yyyy-MM-dd.
                if (entry.getValue() instanceof List) {
                    List<?> rawList = (List<?>) entry.getValue();
                    dateList = new ArrayList<>(rawList.size());
                    for (Object item : rawList) {
                        // 非空项统一转为字符串
                        if (item != null) {
                            dateList.add(item.toString());
                        }
                    }
                } else {
                    dateList = new ArrayList<>(0);
                }
                // A numeric key and its string form, such as 12345 and "12345", both become the
                // same Long. Whichever entry the iteration reaches last replaces the other's date
                // list.
                orgBookDateMap.put(orgId, dateList);
            }
        }
        if (!invalidOrgIds.isEmpty()) {
            logger.warn(ResManager.loadKDString("组织ID格式无效: %1$s", "BookDateCheckService_3", "fi-arapcommon"), invalidOrgIds);
        }

        // 参数校验
        if (bizType == null || (!BIZ_TYPE_AP.equals(bizType) && !BIZ_TYPE_AR.equals(bizType))) {
            throw new KDBizException(ResManager.loadKDString("bizType参数无效，仅支持AP或AR", "BookDateCheckService_0", "fi-arapcommon"));
        }
        if (orgBookDateMap == null || orgBookDateMap.isEmpty()) {
            result.put(RESULT_DATA, new HashMap<>());
            return result;
        }
        // 2. 根据业务类型确定基础资料
        String closeAccountEntity = BIZ_TYPE_AR.equals(bizType) ? "ar_closeaccount" : "ap_closeaccount";
        // 3. 查询组织当前期间日期
        Set<Long> orgIds = orgBookDateMap.keySet();
        DynamicObjectCollection closeAccounts = QueryServiceHelper.query(closeAccountEntity,
                "org,currentdate", new QFilter[]{new QFilter("org", "in", orgIds)});
        Map<Long, String> currentDateStrMap = new HashMap<>(closeAccounts.size());
        // Current dates are turned into strings in the same pattern as the request dates, so both
        // sides go through the same parse in getDiffDays.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        for (DynamicObject closeAccount : closeAccounts) {
            long orgId = closeAccount.getLong("org");
            Date currentDate = closeAccount.getDate("currentdate");
            // When an organization has several rows, the first non-null currentdate in query order
            // wins. An organization with no row, or only null dates, gets no entry, and its dates
            // pass through unchanged below.
            if (currentDate != null && !currentDateStrMap.containsKey(orgId)) {
                currentDateStrMap.put(orgId, sdf.format(currentDate));
            }
        }
        // 4. 逐组织处理日期替换逻辑
        Map<Long, Map<String, String>> dateResult = new HashMap<>(orgBookDateMap.size());
        for (Map.Entry<Long, List<String>> entry : orgBookDateMap.entrySet()) {
            long orgId = entry.getKey();
            List<String> bookDateList = entry.getValue();
            // 内层map：原始日期 -> 替换后日期
            Map<String, String> dateMapping = new HashMap<>(bookDateList.size());
            String currentDateStr = currentDateStrMap.get(orgId);
            for (String bookDateStr : bookDateList) {
                if (currentDateStr == null) {
                    // 组织无当前期间 保持原日期
                    dateMapping.put(bookDateStr, bookDateStr);
                    continue;
                }
                // 判断原日期是否小于当前期间日期 小于则替换 否则保持原日期
                int diffDays = getDiffDays(bookDateStr, currentDateStr);
                if (diffDays > 0) {
                    // 原日期小于当前期间日期 替换为当前期间日期
                    dateMapping.put(bookDateStr, currentDateStr);
                } else {
                    // 原日期大于等于当前期间日期 保持原日期
                    dateMapping.put(bookDateStr, bookDateStr);
                }
            }
            dateResult.put(orgId, dateMapping);
        }

        result.put(RESULT_DATA, dateResult);
        return result;
    }

    /**
     * 计算日期差天数（忽略时分秒 纯日期判断）
     * @param dateStr1 日期字符串1
     * @param dateStr2 日期字符串2
     * @return 两个日期相差的天数
     */
    private int getDiffDays(String dateStr1, String dateStr2) {
        try {
            // A new SimpleDateFormat is made on each call rather than shared, because that class
            // holds mutable parsing state.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            Date date1 = sdf.parse(dateStr1);
            Date date2 = sdf.parse(dateStr2);
            return DateUtils.getDiffDaysIgnoreTime(date1, date2);
        } catch (ParseException e) {
            // A parse failure on either string names both inputs in the message and stops the
            // whole request; the remaining dates are not processed.
            throw new KDBizException(String.format(ResManager.loadKDString("日期格式无效，请使用yyyy-MM-dd格式: %1$s 或 %2$s", "BookDateCheckService_2", "fi-arapcommon"), dateStr1, dateStr2));
        }
    }
}
