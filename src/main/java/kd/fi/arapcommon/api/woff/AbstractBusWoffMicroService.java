/*
 * Runs a business write-off for one bill found by its bill number, with subclasses supplying the
 * AR or AP flag, the bill and entry entity names, the push service name and a logger. woff
 * validates orgNumber and billNo and turns each into an id by query. It then pushes in one of two
 * ways. A missing or empty entries list pushes the whole bill through assignBillPush. A non-empty
 * list makes one push parameter per entry item, matched by seq and keyed to an amount or quantity
 * field, and sends them through assignBillEntryPush. The returned map holds the new write-off bill
 * ids, the source bill id and a timestamp.
 */
package kd.fi.arapcommon.api.woff;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.push.IPushBillService;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 业务核销微服务抽象基类。
 *
 * <p>支持以下场景：</p>
 * <ul>
 *   <li>1. 按单据整单核销</li>
 *   <li>2. 按分录部分核销</li>
 * </ul>
 */
public abstract class AbstractBusWoffMicroService {

    // ==================== 请求参数键 ====================
    protected static final String PARAM_ORG_NUMBER = "orgNumber";
    protected static final String PARAM_BILL_NO = "billNo";
    /**
     * The request holds these keys. A non-empty list under entries switches woff to partial,
     * per-entry write-off. Each item in that list needs entrySeq and woffValue.
     */
    protected static final String PARAM_ENTRIES = "entries";
    protected static final String PARAM_ENTRY_SEQ = "entrySeq";
    /**
     * woffValue is read as an amount or a quantity, depending on the bill's payproperty.
     */
    protected static final String PARAM_WOFF_VALUE = "woffValue";
    protected static final String PARAM_WOFF_RULE_ID = "woffRuleId";

    // ==================== 返回结果键 ====================
    protected static final String RESULT_WOFF_BILL_IDS = "woff_bill_ids";
    /**
     * This key always holds a one-element list with the single bill id resolved from billNo.
     */
    protected static final String RESULT_SRC_BUS_BILL_IDS = "src_bus_bill_ids";
    protected static final String RESULT_CREATE_TIME = "create_time";

    // ==================== 时间格式 ====================
    protected static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Resource bundle used for every localized error message thrown here.
     */
    private static final String BUNDLE_NAME = "fi-arapcommon";

    // ==================== 模板方法（子类必须实现） ====================

    /**
     * @return 是否为应收模块，true=应收(AR)，false=应付(AP)
     */
    protected abstract boolean isAr();

    /**
     * @return 业务实体名称
     */
    protected abstract String getBusEntity();

    /**
     * @return 分录实体名称
     */
    protected abstract String getEntryEntity();

    /**
     * @return 下推服务名称
     */
    protected abstract String getServiceName();

    /**
     * @return 子类Logger，用于日志输出
     */
    protected abstract Log getLogger();

    // ==================== 核心方法 ====================

    /**
     * 执行业务核销，返回核销结果。
     *
     * <p>请求参数：</p>
     * <ul>
     *   <li>orgNumber (必填) — String，财务组织编码</li>
     *   <li>billNo (必填) — String，业务单据编号</li>
     *   <li>entries (可选) — List，分录级核销列表</li>
     *   <li>&nbsp;&nbsp;entrySeq (必填) — Number，分录序号</li>
     *   <li>&nbsp;&nbsp;woffValue (必填) — 核销数量或金额</li>
     * </ul>
     *
     * <p>返回字段：</p>
     * <ul>
     *   <li>woff_bill_ids — List，业务核销单ID列表</li>
     *   <li>src_bus_bill_ids — List，业务单据ID列表</li>
     *   <li>create_time — String，核销时间</li>
     * </ul>
     *
     * @param requestBody 请求参数
     * @return 核销结果
     */
    public Map<String, Object> woff(Map<String, Object> requestBody) {
        Log logger = getLogger();
        logger.info(getClass().getSimpleName() + ".woff start, params=" + requestBody);

        // 1. 校验必填参数
        validateCommonParams(requestBody);

        // 2. 解析 orgId
        String orgNumber = (String) requestBody.get(PARAM_ORG_NUMBER);
        // Throws IllegalArgumentException when no bos_org row has this number, so an unknown
        // organization stops the call before anything is queried or pushed.
        long orgId = queryOrgId(orgNumber);
        logger.info(getClass().getSimpleName() + ": resolved orgId=" + orgId);

        // 3. 解析 busBillId
        String billNo = (String) requestBody.get(PARAM_BILL_NO);
        // Looks the bill up by billno and org in the subclass's business entity and throws if none exists.
        long billId = queryBillId(billNo, orgId);

        // 4. 判断核销模式
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> entryItems = (List<Map<String, Object>>) requestBody.get(PARAM_ENTRIES);
        // Both a null and an empty entries list mean a full write-off. For example, entries=[]
        // takes the else branch.
        boolean isPartialWoff = entryItems != null && !entryItems.isEmpty();

        List<Object> woffBillIds;
        if (isPartialWoff) {
            logger.info(getClass().getSimpleName() + ": partial woff, entryCount=" + entryItems.size());
            
            // 加载业务单据与分录
            DynamicObject busBill = loadBusBill(billId);
            logger.info(getClass().getSimpleName() + ": loaded busBill, billId=" + billId);
            
            // 构建序号到分录的映射
            Map<Integer, DynamicObject> seqToEntry = buildSeqToEntryMap(busBill);
            
            // 组装核销数据并调用下推服务
            List<AssignBillPushParam> pushParams = buildPushParams(entryItems, busBill, billId, billNo, seqToEntry);
            IPushBillService pushBillService = ArApServiceAPIFactory.getPushBillService(getServiceName());
            woffBillIds = pushBillService.assignBillEntryPush(getBusEntity(), getEntryEntity(), pushParams);
        } else {
            logger.info(getClass().getSimpleName() + ": full woff, billId=" + billId);
            
            // A parameter carrying only the bill id, with no entry or field, stands for the whole
            // bill.
            AssignBillPushParam pushParam = new AssignBillPushParam(billId);
            List<AssignBillPushParam> paramList = Collections.singletonList(pushParam);
            IPushBillService pushBillService = ArApServiceAPIFactory.getPushBillService(getServiceName());
            woffBillIds = pushBillService.assignBillPush(getBusEntity(), paramList);
        }

        // 5. 返回核销结果
        Map<String, Object> result = buildWoffResult(woffBillIds, Collections.singletonList(billId));
        logger.info(getClass().getSimpleName() + ".woff end, woffBillCount=" + (woffBillIds != null ? woffBillIds.size() : 0) + ", isPartialWoff=" + isPartialWoff);
        return result;
    }

    // ==================== 分录核销数据组装 ====================

    /**
     * 构建核销推送参数列表。
     */
    private List<AssignBillPushParam> buildPushParams(List<Map<String, Object>> entryItems,
            DynamicObject busBill,
            long billId,
            String billNo,
            Map<Integer, DynamicObject> seqToEntry) {
        
        // 款项性质：是否按金额核销
        DynamicObject payproperty = busBill.getDynamicObject("payproperty");
        // A bill with no payproperty is treated as quantity-based.
        boolean isBasedOnAmt = payproperty != null && payproperty.getBoolean("isbasedonamt");
        boolean isIncludeTax = busBill.getBoolean("isincludetax");
        
        List<AssignBillPushParam> pushParams = new ArrayList<>(entryItems.size());
        
        // Items are processed in request order and are not merged. Two items with the same
        // entrySeq yield two parameters for the same entry id.
        for (Map<String, Object> entryItem : entryItems) {
            int entrySeq = resolveEntrySeq(entryItem);
            // Entries are matched by their seq field value, not by their position in the request.
            // Request seq 3 finds the entry whose seq is 3.
            DynamicObject entryRow = seqToEntry.get(entrySeq);
            if (entryRow == null) {
                throw new IllegalArgumentException(String.format(
                        ResManager.loadKDString("分录序号[%s]不存在", "BusWoffMicroService_0", BUNDLE_NAME),
                        entrySeq));
            }
            long entryId = entryRow.getLong("id");
            
            Object woffValue = entryItem.get(PARAM_WOFF_VALUE);
            if (woffValue == null) {
                throw new IllegalArgumentException(String.format(
                        ResManager.loadKDString("分录[%s]的woffValue不能为空", "BusWoffMicroService_1", BUNDLE_NAME),
                        entrySeq));
            }
            BigDecimal woffBigDecimal = toBigDecimal(woffValue);
            
            // 构建核销参数
            AssignBillPushParam pushParam;
            // Field choice, traced: an amount-based AR bill with tax included uses e_recamount,
            // and the same case on AP uses e_pricetaxtotal. Amount-based without tax uses e_amount
            // on both. A quantity-based bill always uses e_quantity, whatever isincludetax says.
            if (isBasedOnAmt) {
                // 金额核销：根据是否含税选择核销金额字段
                String amtFieldKey = resolveAmtFieldKey(isIncludeTax);
                pushParam = new AssignBillPushParam(billId, entryId, amtFieldKey, woffBigDecimal);
            } else {
                // 数量核销：使用核销业务数量
                pushParam = new AssignBillPushParam(billId, entryId, "e_quantity", woffBigDecimal);
            }
            pushParams.add(pushParam);
        }
        
        return pushParams;
    }
    
    /**
     * 根据业务类型和含税标识选择核销金额字段。
     */
    private String resolveAmtFieldKey(boolean isIncludeTax) {
        if (isIncludeTax) {
            // 含税金额字段
            return getAmtFieldKey();
        }
        // 不含税金额
        return "e_amount";
    }

    /**
     * 含税核销金额字段：AR 为 e_recamount，AP 为 e_pricetaxtotal。
     */
    protected String getAmtFieldKey() {
        // Subclasses may override this to pick a different tax-inclusive amount field. The default
        // depends only on isAr().
        return isAr() ? "e_recamount" : "e_pricetaxtotal";
    }


    // ==================== 公共校验方法 ====================

    private void validateCommonParams(Map<String, Object> requestBody) {
        // Values are cast to String, so a non-String orgNumber or billNo fails with
        // ClassCastException before the empty check.
        validateRequired((String) requestBody.get(PARAM_ORG_NUMBER), PARAM_ORG_NUMBER);
        validateRequired((String) requestBody.get(PARAM_BILL_NO), PARAM_BILL_NO);
    }

    private void validateRequired(String value, String paramName) {
        // Rejects any value StringUtils.isEmpty reports as empty. The message names the parameter
        // key, such as billNo.
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("必填参数 [%s] 不能为空", "SettleMicroService_0", BUNDLE_NAME),
                    paramName));
        }
    }

    // ==================== 分录解析辅助方法 ====================

    private int resolveEntrySeq(Map<String, Object> entryItem) {
        Object seqValue = entryItem.get(PARAM_ENTRY_SEQ);
        if (seqValue == null) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("分录信息中 [%s] 不能为空", "BusWoffMicroService_2", BUNDLE_NAME),
                    PARAM_ENTRY_SEQ));
        }
        // Any Number is accepted and truncated by intValue, so 2.7 becomes 2. A String such as "2"
        // is not a Number and fails the cast with ClassCastException.
        return ((Number) seqValue).intValue();
    }

    // ==================== 数据查询方法 ====================

    private long queryOrgId(String orgNumber) {
        DynamicObject org = QueryServiceHelper.queryOne(
                "bos_org", "id",
                new QFilter[] { new QFilter("number", "=", orgNumber) });
        if (org == null) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("结算组织编码[%s]不存在", "SettleMicroService_4", BUNDLE_NAME),
                    orgNumber));
        }
        return org.getLong("id");
    }

    private long queryBillId(String billNo, long orgId) {
        DynamicObject bill = QueryServiceHelper.queryOne(
                getBusEntity(), "id",
                new QFilter[] { new QFilter("billno", "=", billNo), new QFilter("org", "=", orgId) });
        if (bill == null) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("单据编号[%s]不存在", "BusWoffMicroService_3", BUNDLE_NAME),
                    billNo));
        }
        return bill.getLong("id");
    }

    private DynamicObject loadBusBill(long billId) {
        String entryEntity = getEntryEntity();
        StringBuilder selectors = new StringBuilder();
        selectors.append("id,billno,payproperty,isincludetax,");
        // Selectors name entry fields as the entry entity name, a dot, then the field. This loads
        // each entry's id and seq along with the header fields.
        selectors.append(entryEntity).append(".id,").append(entryEntity).append(".seq");
        
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(
                getBusEntity(),
                selectors.toString(),
                new QFilter[] { new QFilter("id", "=", billId) });

        // This check matters when the bill was removed after queryBillId found it, because
        // loadSingle then finds nothing.
        if (bill == null) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("暂估单id[%d]不存在", "BusWoffMicroService_4", BUNDLE_NAME),
                    billId));
        }
        return bill;
    }

    /**
     * 构建序号(seq)到分录DynamicObject的映射。
     */
    private Map<Integer, DynamicObject> buildSeqToEntryMap(DynamicObject busBill) {
        DynamicObjectCollection entries = busBill.getDynamicObjectCollection(getEntryEntity());
        if (entries == null || entries.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("暂估单id[%d]没有分录数据", "BusWoffMicroService_5", BUNDLE_NAME),
                    busBill.getLong("id")));
        }
        // If two entries share a seq, the later one overwrites the earlier in the map.
        // LinkedHashMap keeps the original entry order.
        Map<Integer, DynamicObject> seqMap = new LinkedHashMap<Integer, DynamicObject>(entries.size());
        for (DynamicObject entry : entries) {
            int seq = entry.getInt("seq");
            seqMap.put(seq, entry);
        }
        return seqMap;
    }

    private BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Non-BigDecimal numbers pass through double. An Integer 5 becomes BigDecimal 5.0 with
            // scale 1.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        // Any other value is parsed from its toString, so "12.50" keeps scale 2. A non-numeric
        // text throws NumberFormatException.
        return new BigDecimal(value.toString());
    }

    // ==================== 返回结果构建 ====================

    private Map<String, Object> buildWoffResult(List<Object> woffBillIds, List<Long> srcBillIds) {
        // Capacity 4 fits the three result keys.
        Map<String, Object> result = new HashMap<>(4);
        result.put(RESULT_WOFF_BILL_IDS, woffBillIds != null ? woffBillIds : Collections.emptyList());
        result.put(RESULT_SRC_BUS_BILL_IDS, srcBillIds != null ? srcBillIds : Collections.emptyList());
        // The formatter is created per call rather than held in a shared field, since
        // SimpleDateFormat instances are not meant for concurrent use. The time recorded is when
        // the result is built, after the push returns.
        result.put(RESULT_CREATE_TIME, new SimpleDateFormat(DATE_FORMAT).format(new Date()));
        return result;
    }
}
