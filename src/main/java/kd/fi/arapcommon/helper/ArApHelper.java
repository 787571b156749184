/*
 * Static helpers shared by receivable and payable code. They cover code-rule numbering, model
 * value setting, org-level settlement parameters, plan-entry sorting, push checks, init dates,
 * unit correction, number conversion and write-back aggregation. Parameter reads go through
 * getParameter, which picks the AR or AP app id, or, in batch, through SystemParameterHelper. Both
 * paths treat a missing value as 1. The bill-shaped helpers mutate the DynamicObjects they are
 * given in place. Field names come from the BillModel of the entity, and initialisation checks run
 * raw count queries on the ar or ap route.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.arapcommon.db.DbMocker;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 应收应付助手类
 */
@SdkDeprecated
public class ArApHelper {
    // 应付服务应用ID
    public static final String AP_APPID = "+HKZHSKFXOX";
    // 应收服务应用ID
    public static final String AR_APPID = "/BBRH+122=39";

    /**
     * 判断单据的编码规则是否存在
     *
     * @return true 存在，false 不存在
     */
    public static boolean isExistNumberRule(DynamicObject obj, String orgID) {

        // The code-rule lookup is keyed by the object's own entity name, so callers need not pass
        // it.
        return CodeRuleServiceHelper.isExist(obj.getDataEntityType().getName(), obj, orgID);
    }

    public static boolean isExistNumberRule(String entityId, Long billId, String orgID) {

        // The bill is loaded in full by id before the check, so each call costs one data load.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityId);
        return CodeRuleServiceHelper.isExist(entityId, bill, orgID);
    }

    /**
     * 根据编码规则生成单据编码
     *
     * @return 单据编码
     */
    public static String getNumberRule(DynamicObject obj, String orgID) {

        return CodeRuleServiceHelper.getNumber(obj.getDataEntityType().getName(), obj, orgID);
    }

    /**
     * 接口数据类型爲DynamicObject的，直接抽取它的pkValue
     *
     * @param model
     * @param fieldKey
     * @param fieldValue
     */
    @SdkDeprecated
    public static void setValue(IDataModel model, String fieldKey, Object fieldValue) {
        // A DynamicObject value is reduced to its primary key, so the model is given the id rather
        // than the object.
        if (fieldValue instanceof DynamicObject) {
            model.setValue(fieldKey, ((DynamicObject) fieldValue).getPkValue());
        } else {
            model.setValue(fieldKey, fieldValue);
        }
    }

    @SdkDeprecated
    public static void setValue(IDataModel model, String fieldKey, Object fieldValue, int index) {
        if (fieldValue instanceof DynamicObject) {
            model.setValue(fieldKey, ((DynamicObject) fieldValue).getPkValue(), index);
        } else {
            model.setValue(fieldKey, fieldValue, index);
        }
    }

    @Deprecated
    public static void setFieldValue(DynamicObject obj, String fieldKey, Object fieldValue) {
        obj.set(fieldKey, fieldValue);
    }

    public static List<Object> getIdList4MultiBase(DynamicObjectCollection objs) {
        List<Object> pks = new ArrayList<>();
        if (objs != null && objs.size() > 0) {
            for (DynamicObject obj : objs) {
                // Each row of a multi-select base-data collection holds the referenced record in
                // fbasedataid; a null or empty collection yields an empty list.
                pks.add(obj.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        return pks;
    }

    /**
     * 获取应付系统参数 ap_003
     *
     * @param orgIds
     * @return
     */
    public static Map<Long, Integer> batchGetApSettleParam(Set<Long> orgIds) {
        return batchGetSettleParam(false, orgIds);
    }

    public static Map<Long, Integer> batchGetArSettleParam(Set<Long> orgIds) {
        return batchGetSettleParam(true, orgIds);
    }

    /**
     * 获取应收应付系统参数 ap_003 ar_003 (默认自动结算)
     *
     * @param isAr        是否是应收
     * @param orgIds      组织
     * @return
     */
    public static Map<Long, Integer> batchGetSettleParam(boolean isAr, Set<Long> orgIds) {
        String paramKey = isAr ? "ar_003" : "ap_003";
        Map<Long, Object> settleParamMap = SystemParameterHelper.batchGetAppParameter(
                isAr, new ArrayList<Long>(orgIds), paramKey);
        // The result holds one entry per org returned by the batch read.
        Map<Long, Integer> resultMap = new HashMap<Long, Integer>(settleParamMap.size());
        for (Map.Entry<Long, Object> entry : settleParamMap.entrySet()) {
            Object value = entry.getValue();
            // An absent value defaults to 1; for example {1001: "2", 1002: null} becomes {1001: 2,
            // 1002: 1}. A non-numeric value throws NumberFormatException.
            int result = 1;
            if (value != null)
                result = Integer.parseInt(value.toString());
            resultMap.put(entry.getKey(), result);
        }

        return resultMap;
    }

    /**
     * 获取参数：ap_003
     *
     * @param orgPk
     * @return
     */
    @SdkDeprecated
    public static int getApSettleParam(Object orgPk) {
        return getApParam(orgPk, "ap_003");
    }

    /**
     * 获取组织的应付参数（默认自动结算）
     *
     * @param orgPk 组织
     * @param param 参数
     * @return
     */
    public static int getApParam(Object orgPk, String param) {
        // The same default of 1 applies when the single parameter read returns null.
        int result = 1;
        Object settleParam = getParameter(orgPk, param, false);
        if (settleParam != null)
            result = Integer.parseInt(settleParam.toString());
        return result;
    }

    @SdkDeprecated
    public static int getArSettleParam(Object orgPk) {
        return getArParam(orgPk, "ar_003");
    }

    /**
     * 获取组织的应收参数（默认自动结算）
     *
     * @param orgPk 组织
     * @param param 参数
     * @return
     */
    public static int getArParam(Object orgPk, String param) {
        int result = 1;
        Object settleParam = getParameter(orgPk, param, true);
        if (settleParam != null)
            result = Integer.parseInt(settleParam.toString());
        return result;
    }

    public static Object getParameter(Object orgPk, String param, boolean isAr) {
        // The org key is parsed from its toString form, so a Long or a numeric String both work.
        // The isAr flag chooses between the AR and AP app ids.
        AppParam appParam = new AppParam(isAr ? AR_APPID : AP_APPID,
                Long.valueOf(Long.parseLong(orgPk.toString())));
        // Parameters are read from the accounting org view, served from the cache.
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, param);
    }

    /**
     * 根据数据源获取主键
     *
     * @param bills
     * @return 主键列表（Long类型）
     */
    @SdkDeprecated
    public static List<Long> getPks(Object bills) {
        // Only a DynamicObject array or a DynamicObjectCollection is read; any other input,
        // including null, gives an empty list.
        List<Long> pks = new ArrayList<>();
        if (bills instanceof DynamicObject[]) {
            for (DynamicObject bill : (DynamicObject[]) bills) {
                pks.add(bill.getLong("id"));
            }
        } else if (bills instanceof DynamicObjectCollection) {
            for (DynamicObject bill : (DynamicObjectCollection) bills) {
                pks.add(bill.getLong("id"));
            }
        }
        return pks;
    }


    /**
     * 按计划到期日排序,若planentity中的计划到期日均不为空才执行排序
     * 排序依据分别按计划到期日升序排,计划到期日相同的按维度ID升序排
     * 如果排序后，按照新的排序规则设置seq，如果不设置为前端展示的seq为原始的值
     *
     * @param datas
     */
    public static void sortPlanDueDate(DynamicObject[] datas) {
        // 配置isSortPlanEntry为false时不排序
        String isSortPlanEntry = StdConfig.get("isSortPlanEntry");
        // Only the exact text "false" turns sorting off; a missing or other config value leaves it
        // on.
        if ("false".equals(isSortPlanEntry)) {
            return;
        }

        for (DynamicObject bill : datas) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("planentity");
            boolean isSort = true;
            // A single empty due date turns sorting off for that bill only; the other bills are
            // still sorted.
            for (DynamicObject entry : entrys) {
                Date dueDate = entry.getDate("planduedate");
                if (ObjectUtils.isEmpty(dueDate)) {
                    isSort = false;
                    break;
                }
            }
            // Bills with zero or one plan entry are skipped because there is nothing to reorder.
            if (entrys.size() > 1 && isSort) {
                // Ties on due date fall back to p_splitdimensionid as an int. For example, entries
                // (D2, 5), (D2, 2), (D1, 9) with D1 earlier end up as (D1, 9), (D2, 2), (D2, 5).
                entrys.sort(
                        Comparator.comparing((DynamicObject entry) -> entry.getDate("planduedate"))
                                .thenComparing(entry -> entry.getInt("p_splitdimensionid")));
                for (int i = 0; i < entrys.size(); i++) { // 设置排序后的序号
                    DynamicObject entry = entrys.get(i);
                    // seq is rewritten as 1..n so the displayed row numbers follow the new order.
                    entry.set("seq", i + 1);
                }
            }
        }
    }


    /**
     * 校验下游单据是否是由当前核心单据审核下推产生的
     *
     * @param settleType 结算类型
     * @param asstBillId 单据ID
     * @param entity     核心单据
     * @return true：不是由核心单据审核下推生成的 false：正常业务
     */
    public static boolean verifyByCoreBill(String settleType, long asstBillId, String entity, String... possibleSources) {
        // An empty entity name or no candidate sources always gives false.
        if (ObjectUtils.isEmpty(entity) || ObjectUtils.isEmpty(possibleSources))
            return false;

        // The result is true only when the settle type equals the AUTO value and
        // BOTPHelper.isPushedBy reports that the bill was not pushed from the entity via any
        // listed source.
        return SettleTypeEnum.AUTO.getValue().equals(settleType)
                && !BOTPHelper.isPushedBy(asstBillId, entity, possibleSources);
    }

    /**
     * 获取异常的堆栈错误信息
     *
     * @param e Throwable异常
     * @return 堆栈错误信息，字符串形式
     */
    public static String getStackTraceMessage(Throwable e) {
        StringBuilder sb = new StringBuilder();
        // 异常的类型
        sb.append(e.getClass().getName()).append(':');
        // 异常的内容
        sb.append(e.getMessage()).append('\n');
        // 异常的信息
        StackTraceElement[] stackArray = e.getStackTrace();
        // Each stack frame goes on its own line after the "class:message" header.
        for (int i = 0; i < stackArray.length; i++) {
            StackTraceElement element = stackArray[i];
            sb.append(element).append('\n');
        }

        return sb.toString();
    }

    /**
     * 根据业务财务组织获取ap/ar_init表中的启用日期字段
     *
     * @param ids  组织ID
     * @param isAr true  应收
     * @return Map<String, Object>  断账的截止日期startDate
     * 默认取开启期初之建日期往前推180天
     */
    public static Map<String, Object> getQueryDateByInit(List<Object> ids, boolean isAr) {

        // The map stays empty when no init record with a start date exists for the given orgs.
        Map<String, Object> map = new HashMap<>(2);
        String entityNumber = isAr ? "ar_init" : "ap_init";
        QFilter filter = new QFilter("org", "in", ids.toArray());
        filter.and(new QFilter("startdate", "is not null", null));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityNumber, "id,startdate", new QFilter[]{filter});
        if (dynamicObjects.length > 0) {
            // When several orgs match, the first loaded record alone decides both dates.
            DynamicObject dynamicObject = dynamicObjects[0];
            Date initDate = dynamicObject.getDate("startdate");
            // stopDate is the start date itself; startDate is the value DateUtils.getLastDay
            // returns for that date with 180. Both are formatted yyyy-MM-dd.
            Date lastDay = DateUtils.getLastDay(initDate, 180);
            map.put("startDate", DateUtils.formatString(lastDay, "yyyy-MM-dd"));
            map.put("stopDate", DateUtils.formatString(initDate, "yyyy-MM-dd"));
        }
        return map;
    }

    /**
     * 基本单位数量校准
     * 当计量单位与物料中的基本单位相同时，换算率设置为1，基本单位数量等于于数量
     *
     * @param entities  当前
     * @param entityKey 页面标识
     */
    public static void baseUnitQtyCorrection(DynamicObject[] entities, String entityKey) {
        // The entry, material, unit and quantity field names all come from the BillModel of
        // entityKey.
        BillModel m = BillModelFactory.getModel(entityKey);
        for (DynamicObject bill : entities) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(m.ENTRY)) {
                DynamicObject material = entry.getDynamicObject(m.E_MATERIAL);
                // Entries without a material are left unchanged.
                if (EmptyUtils.isNotEmpty(material)) {
                    long measureUnitId = entry.getLong(m.E_MEASUREUNIT + ".id");
                    long baseUnitId = material.getLong("baseunit.id");
                    // Only when the entry's unit equals the material's base unit are the
                    // coefficient set to 1 and base quantity copied from quantity, so quantity 12
                    // gives base quantity 12. Other entries are untouched.
                    if (measureUnitId == baseUnitId) {
                        entry.set(m.E_UNITCOEFFICIENT, BigDecimal.ONE);
                        entry.set(m.E_BASEUNITQTY, entry.getBigDecimal(m.E_QUANTITY));
                    }
                }
            }
        }
    }

    /**
     * @return 配置的最大下推行数，未配置时为20000
     */
    @SdkDeprecated
    public static String getMaxPushRows() {
        String maxRows = StdConfig.get("bos_max_push_rows");
        // The value is returned as text; an empty or missing config gives "20000".
        return EmptyUtils.isEmpty(maxRows) ? "20000" : maxRows;
    }

    /**
     * 判断应收初始化配置是否尚未初始化
     *
     * @return 如果应收期初尚未初始化，返回true；否则，返回false。
     */
    public static boolean queryArIsNotInit() {
        boolean isNotInit = false;

        //直接使用SQL查询，不使用业务实体
        String sql = "select count(1) as count from t_ar_init";
        // Counts rows of t_ar_init directly on the ar route; the callback yields 0 if the result
        // has no row.
        Integer count = DbMocker.query(DBRoute.of("ar"), sql, (e) -> {
            if (e.next()) {
                return e.getInt("count");
            }
            return 0;
        });
        // Any count below 1, including the 0 fallback, means not initialised.
        if (count < 1) {
            isNotInit = true;
        }
        return isNotInit;
    }

    /**
     * 判断应付初始化配置是否尚未初始化
     *
     * @return 如果应付期初尚未初始化，返回true；否则，返回false。
     */
    public static boolean queryApIsNotInit() {
        boolean isNotInit = false;

        //直接使用SQL查询，不使用业务实体
        String sql = "select count(1) as count from t_ap_init";
        // Same check as for AR, against t_ap_init on the ap route.
        Integer count = DbMocker.query(DBRoute.of("ap"), sql, (e) -> {
            if (e.next()) {
                return e.getInt("count");
            }
            return 0;
        });
        if (count < 1) {
            isNotInit = true;
        }
        return isNotInit;
    }

    public static BigDecimal getBigDecimal(Object value) {
        BigDecimal ret = null;
        // Null input returns null rather than zero.
        if (value != null) {
            if (value instanceof BigDecimal) {
                ret = (BigDecimal) value;
            } else if (value instanceof String) {
                // Strings are trimmed first; an unparsable string throws NumberFormatException.
                ret = new BigDecimal(((String) value).trim());
            } else if (value instanceof BigInteger) {
                ret = new BigDecimal((BigInteger) value);
            } else if (value instanceof Number) {
                // Other Number types pass through double, so Integer 3 becomes 3.0 and Float 0.1f
                // becomes 0.10000000149011612.
                ret = BigDecimal.valueOf(((Number) value).doubleValue());
            } else {
                // Any other type raises a KDBizException whose localised message names the value
                // and its class.
                throw new KDBizException(String.format(ResManager.loadKDString("无法将[%1$s]从类型%2$s转为BigDecimal。", "ArApHelper_0", "fi-arapcommon", new Object[0]), value, value.getClass()));
            }
        }
        return ret;
    }

    /**
     * 判断源单是否已生成指定的目标单
     * @param srcEntityName 源单名称
     * @param srcIds 源单id数组
     * @param tarEntityName 目标单名称
     * @return key为源单id，value为是否存在该目标单。true为存在，false为不存在
     */
    public static Map<Long, Boolean> isHasSameTarBill(String srcEntityName, Long[] srcIds, String tarEntityName){
        Map<Long, Boolean> isSameBillMap = new HashMap<>(8);
        Map<Long, Set<String>> targetBills = BOTPHelper.findAllTargetBillEntityNum(srcEntityName, srcIds);
        // When no source bill has any target, the map is returned empty; otherwise every source id
        // gets an entry.
        if (targetBills.size() > 0){
            Set<String> entityNumberSet;
            for (Long srcId : srcIds) {
                entityNumberSet = targetBills.get(srcId);
                // A source with no recorded targets maps to FALSE.
                if (entityNumberSet == null || entityNumberSet.size() <= 0) {
                    isSameBillMap.put(srcId, Boolean.FALSE);
                } else {
                    if (entityNumberSet.contains(tarEntityName)) {
                        isSameBillMap.put(srcId, Boolean.TRUE);
                    } else {
                        isSameBillMap.put(srcId, Boolean.FALSE);
                    }
                }
            }
        }
        return isSameBillMap;
    }

    /**
     * 按目标单行汇总核销记录
     * @param notMergeWriteBackMap 普通合并处理的核销记录
     * @return disposerInfoMap 以目标单行标识为key，以互相核销的直接源单分录和对应核销金额为value的map
     */
    public static Map<Long, DisposerInfo> processWriteBackMap(Map<Long, List<DisposerInfo>> notMergeWriteBackMap) {
        Map<Long, DisposerInfo> disposerInfoMap = new HashMap<>(64);
        if (ObjectUtils.isEmpty(notMergeWriteBackMap)) return disposerInfoMap;

        /*只有1条记录时直接赋值到map中，多条记录时汇总金额*/
        for (Map.Entry<Long, List<DisposerInfo>> entrySet : notMergeWriteBackMap.entrySet()) {
            List<DisposerInfo> disposerInfos = entrySet.getValue();
            Long tarRowId = entrySet.getKey();
            // Source ids are taken from the first record, so a merged result always carries that
            // record's source and entry.
            Long sourceId = disposerInfos.get(0).getSourceId();
            Long sourceEntryId = disposerInfos.get(0).getSourceEntryId();
            // A lone record is passed through as is, even when its amount is zero.
            if (disposerInfos.size() == 1) { // 1条数据，直接赋值到map返回
                disposerInfoMap.put(tarRowId, disposerInfos.get(0));
                continue;
            }

            // 2条及以上，取和，为0不赋值，不为0赋值
            BigDecimal disposeAmt = BigDecimal.ZERO;
            for (DisposerInfo disposerInfo : disposerInfos) {
                disposeAmt = disposeAmt.add(disposerInfo.getDisposeAmt());
            }
            // Rows whose amounts cancel out, for example 100 and -100, get no entry at all.
            if (BigDecimal.ZERO.compareTo(disposeAmt) != 0) {
                disposerInfoMap.put(tarRowId, new DisposerInfo(sourceId, sourceEntryId, disposeAmt));
            }
        }
        return disposerInfoMap;
    }

    /**
     * 判断核销是否自身核销
     */
    public static final Predicate<DynamicObject> isManualSelfWoff = (dynamicObject) -> dynamicObject.getBoolean("isselfwoff");

    /**
     * 判断核销是否财务手工调整
     */
    public static final Predicate<DynamicObject> isWoffAdjust = (dynamicObject) -> dynamicObject.getBoolean("isadjust");

    /**
     * 判断核销是否已审核
     */
    public static final Predicate<DynamicObject> isAudited = (dynamicObject) -> dynamicObject.getString("billstatus").equals("C");
}
