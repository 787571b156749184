/*
 * Moves amounts from an existing bill into new target bills through a push service, in one of two
 * ways. A subclass supplies the entity keys, field names, logger, default transfer type and
 * receivable/payable flag. Both public methods first check the request, then look up the org, bill
 * and counterparty by number, then load the source bill with its entries and plan rows. They then
 * build one AssignBillPushParam per entry, sharing an extension field map, and call
 * assignBillEntryPush once. transferAll pushes every entry, with each plan row at its full
 * unplanlockamt. transferByEntry pushes only the listed entries with their amounts, splits each
 * amount into net and tax, and in plan-settle mode first spreads the pooled total over plan rows
 * and then back onto entries.
 */
package kd.fi.arapcommon.api.transfer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.util.TransferAmtAllocateUtils;

/**
 * 转付款微服务抽象基类
 * 收付款通用的转付款业务逻辑
 */
public abstract class AbstractTransferPayMicroService {

    /**
     * Keys read from the request body. The first five plus transferType form CORE_KEYS. entrySeq
     * and transferAmt are read per item inside the entries list.
     */
    protected static final String PARAM_ORG_NUMBER = "orgNumber";
    protected static final String PARAM_BILL_NO = "billNo";
    protected static final String PARAM_SUPPLIER_NUMBER = "supplierNumber";
    protected static final String PARAM_ENTRIES = "entries";
    protected static final String PARAM_ENTRY_SEQ = "entrySeq";
    protected static final String PARAM_TRANSFER_AMT = "transferAmt";
    protected static final String PARAM_TRANSFER_TYPE = "transferType";

    /**
     * Keys of the map returned by buildResult: the pushed bill ids and the creation time formatted
     * with DATE_FORMAT.
     */
    protected static final String RESULT_TRANSFER_BILL_IDS = "transfer_bill_ids";
    protected static final String RESULT_CREATE_TIME = "create_time";

    /**
     * Request keys that buildTarFieldValueMap leaves out when it copies the rest of the request
     * onto target bills. Any other non-null top-level key is copied through, including an entrySeq
     * or transferAmt placed at the top level.
     */
    private static final Set<String> CORE_KEYS = new HashSet<>(
            Arrays.asList(PARAM_ORG_NUMBER, PARAM_BILL_NO, PARAM_SUPPLIER_NUMBER, PARAM_ENTRIES, PARAM_TRANSFER_TYPE)
    );

    /**
     * Per-item keys that both per-entry builders read themselves. They are skipped when the
     * remaining non-null fields of an entry item are copied into that entry's field map.
     */
    private static final Set<String> ENTRY_ITEM_KEYS = new HashSet<>(
            Arrays.asList(PARAM_ENTRY_SEQ, PARAM_TRANSFER_AMT)
    );

    /**
     * Used by buildResult, which makes a new SimpleDateFormat on each call with this pattern.
     */
    protected static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 资源文件错误国际化语言包
     */
    private static final String BUNDLE_NAME = "fi-arapcommon";

    // ==================== 抽象方法（子类实现） ====================

    /**
     * 获取业务实体标识（应付/应收）
     *
     * @return 实体标识
     */
    protected abstract String getEntity();

    /**
     * 获取分录实体标识（应付/应收）
     *
     * @return 分录实体标识
     */
    protected abstract String getEntryEntity();

    /**
     * 获取往来户实体标识（asstact 指向的实体）
     *
     * @return 往来户实体标识
     */
    protected abstract String getSupplierEntity();

    /**
     * 获取推送服务名称（应付/应收）
     *
     * @return 推送服务名称
     */
    protected abstract String getServiceName();

    /**
     * 获取日志对象
     *
     * @return Logger实例
     */
    protected abstract Log getLogger();

    /**
     * 获取锁计划分录实体标识（应付/应收）
     *
     * @return 锁计划分录实体标识
     */
    protected abstract String getPlanEntity();

    /**
     * 获取合同付款比例字段名（应付/应收实体不同）
     *
     * @return 合同付款比例字段名
     */
    protected abstract String getPlanPayRateField();

    /**
     * 是否应收（用于查询是否计划结算的系统参数）
     *
     * @return 应收=true / 应付=false
     */
    protected abstract boolean isAr();

    /**
     * 获取分录价税合计字段 key
     */
    protected abstract String getEntryPriceTaxTotalField();

    /**
     * 获取分录税率字段 key
     */
    protected abstract String getEntryTaxRateField();

    /**
     * 获取默认转付款类型
     *
     * @return 默认的转付款类型编码
     */
    protected abstract String getDefaultTransferType();

    // ==================== 公共方法 ====================

    /**
     * 整单转付款
     * 流程：查询 orgId、billId、supplier → 加载源单 → 构建推送参数 → 推送 → 返回结果
     *
     * @param requestBody 请求体参数
     * @return 标准响应结果 {transfer_bill_ids, create_time}
     */
    public Map<String, Object> transferAll(Map<String, Object> requestBody) {
        // Each lookup below throws IllegalArgumentException with a localized message when its
        // record is missing. Nothing is pushed unless the org, bill, counterparty and loaded
        // source bill all resolve.
        Log logger = getLogger();
        logger.info(getClass().getSimpleName() + ".transferAll start, params=" + requestBody);

        // 1. 参数校验
        validateCommonParams(requestBody);

        // 2. 查询 orgId
        String orgNumber = (String) requestBody.get(PARAM_ORG_NUMBER);
        // The org id narrows the bill lookup, so a bill number that exists only under another org
        // is reported as not found.
        long orgId = queryOrgId(orgNumber);
        logger.info(getClass().getSimpleName() + ": resolved orgId=" + orgId);

        // 3. 查询 billId
        String billNo = (String) requestBody.get(PARAM_BILL_NO);
        long billId = queryBillId(billNo, orgId);

        // 4. 查询 supplier DynamicObject（用于填充 asstact）
        String supplierNumber = (String) requestBody.get(PARAM_SUPPLIER_NUMBER);
        // The counterparty is looked up by number alone and becomes the asstact value on every
        // target bill.
        DynamicObject supplier = querySupplier(supplierNumber);

        // 5. 加载源单（一次 DB 查询）
        DynamicObject sourceBill = loadSourceBill(billId, false);

        // 6. 从源单内存提取分录 ID 列表（从 entries 集合获取，非合计字段）
        List<Long> entryIds = extractEntryIds(sourceBill);
        // extractEntryIds has already thrown for a bill with no entries, so entryIds holds at
        // least one id. pushParams.get(0) below relies on that.
        logger.info(getClass().getSimpleName() + ": found entryCount=" + entryIds.size() + " for billId=" + billId);


        // getOrDefault falls back to the subclass default only when the key is absent. Under the
        // Map contract, a key present with a null value yields null here.
        String transferType = (String) requestBody.getOrDefault(PARAM_TRANSFER_TYPE, getDefaultTransferType());

        // 8. 构建扩展字段映射：合并 requestBody 非核心字段 + supplier 引用 + payproperty
        Map<String, Object> tarFieldValueMap = buildTarFieldValueMap(requestBody, supplier, sourceBill);

        // 9. 为每个分录构建 AssignBillPushParam（含扩展字段）
        List<AssignBillPushParam> pushParams = new ArrayList<>(entryIds.size());
        // One param per source entry, in the bill's entry order. Each gets the same transfer type
        // and the same field map object, so whole-bill transfers carry no per-entry amount fields
        // from this class.
        for (Long entryId : entryIds) {
            AssignBillPushParam pushParam = new AssignBillPushParam(billId, entryId);
            pushParam.setTransferType(transferType);
            pushParam.setTarFieldValueMap(tarFieldValueMap);
            pushParams.add(pushParam);
        }

        // 11. 从源单提取计划行，放入第一条推送参数
        List<Map<String, Object>> planEntries = extractPlanEntries(sourceBill);
        // Plan rows are attached once, to the first param only. Each row carries its full
        // unplanlockamt as p_transpricetaxtotal, and a bill with no plan rows attaches nothing.
        if (!planEntries.isEmpty()) {
            pushParams.get(0).setTarInvEntrys(planEntries);
        }

        // 12. 调用推送服务
        IPushBillService pushBillService = ArApServiceAPIFactory.getPushBillService(getServiceName());
        // All params go to the push service in a single call, together with the subclass's bill
        // and entry entity keys. The returned id list may be null, and buildResult turns that into
        // an empty list.
        List<Object> billIds = pushBillService.assignBillEntryPush(getEntity(), getEntryEntity(), pushParams);

        // 13 返回结果
        Map<String, Object> result = buildResult(billIds);
        logger.info(getClass().getSimpleName() + ".transferAll end, billCount=" + (billIds != null ? billIds.size() : 0));
        return result;
    }

    /**
     * 按分录转付款
     * 根据系统参数是否计划结算，分别走计划结算或物料结算逻辑
     *
     * @param requestBody 请求体参数
     * @return 标准响应结果
     */
    public Map<String, Object> transferByEntry(Map<String, Object> requestBody) {
        Log logger = getLogger();
        logger.info(getClass().getSimpleName() + ".transferByEntry start, params=" + requestBody);

        // 1. 参数校验
        validateEntryParams(requestBody);

        // 2. 查询 orgId
        String orgNumber = (String) requestBody.get(PARAM_ORG_NUMBER);
        // Lookups run in the same order and fail the same way as in transferAll.
        long orgId = queryOrgId(orgNumber);
        logger.info(getClass().getSimpleName() + ": resolved orgId=" + orgId);

        // 3. 查询 billId
        String billNo = (String) requestBody.get(PARAM_BILL_NO);
        long billId = queryBillId(billNo, orgId);

        // 4. 查询 supplier
        String supplierNumber = (String) requestBody.get(PARAM_SUPPLIER_NUMBER);
        DynamicObject supplier = querySupplier(supplierNumber);

        // 5. 根据结算组织查询系统参数，判断是否计划结算
        boolean planSettle = SystemParameterHelper.isPlanSettle(orgId, isAr());
        // The settlement mode comes from a system parameter per org and per side (isAr), so the
        // same request can take either branch depending on the org.
        logger.info(getClass().getSimpleName() + ": planSettle=" + planSettle + ", orgId=" + orgId);

        // 6. 加载源单
        DynamicObject sourceBill = loadSourceBill(billId, true);
        logger.info(getClass().getSimpleName() + ": loaded sourceBill, billId=" + billId);

        // 7. 获取分录参数
        List<Map<String, Object>> entryItems = (List<Map<String, Object>>) requestBody.get(PARAM_ENTRIES);
        // validateEntryParams only rejects a missing key; this check also rejects an empty list.
        // The unchecked cast above throws ClassCastException at this use if entries is not a list.
        if (entryItems == null || entryItems.isEmpty()) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                    "必填参数 [%s] 不能为空",
                    "SettleMicroService_0",
                    BUNDLE_NAME), PARAM_ENTRIES));
        }

        // 8. 获取交易类型参数
        String transferType = (String) requestBody.getOrDefault(PARAM_TRANSFER_TYPE, getDefaultTransferType());

        // 9. 构建基础扩展字段（参照整单转付款的 buildTarFieldValueMap）
        Map<String, Object> baseTarFieldValueMap = buildTarFieldValueMap(requestBody, supplier, sourceBill);

        // 10. 构建分录序号到分录行的映射
        Map<Integer, DynamicObject> seqToEntry = buildSeqToEntryMap(sourceBill);

        // 11. 根据 planSettle 走不同逻辑
        List<AssignBillPushParam> pushParams;
        // The material branch pushes each listed entry with its own transferAmt. The plan branch
        // pools every transferAmt, spreads the pool over plan rows and then back over the listed
        // entries. So under plan settlement an entry's pushed total can differ from the amount
        // sent for it.
        if (planSettle) {
            // 计划结算
            pushParams = buildPushParamsForPlanSettle(entryItems, sourceBill,
                    billId, billNo, transferType, baseTarFieldValueMap, seqToEntry);
        } else {
            // 物料结算
            pushParams = buildPushParamsForMaterialSettle(entryItems, sourceBill,
                    transferType, baseTarFieldValueMap, seqToEntry);
        }

        // 13. 调用推送服务
        IPushBillService pushBillService = ArApServiceAPIFactory.getPushBillService(getServiceName());
        // Same single push call as transferAll, with only the params for the listed entries.
        List<Object> billIds = pushBillService.assignBillEntryPush(getEntity(), getEntryEntity(), pushParams);

        // 14 返回结果
        Map<String, Object> result = buildResult(billIds);
        logger.info(getClass().getSimpleName() + ".transferByEntry end, billCount=" + (billIds != null ? billIds.size() : 0));
        return result;
    }

    // ==================== 按分录转付款私有辅助方法 ====================

    /**
     * 构建物料结算分支的推送参数
     * <p>
     * 逻辑：按 entries 循环，每条 entry 根据 entrySeq 找到对应分录行，
     * 用分录税率将 transferAmt 拆分为 e_amount/e_tax，
     * 不传 tarInvEntry（物料结算不按计划行分摊）。
     *
     * @param entryItems            入参中的 entries 列表
     * @param sourceBill            源单 DynamicObject
     * @param transferType          转付款类型
     * @param baseTarFieldValueMap  基础扩展字段（已含 payproperty、asstact 等）
     * @param seqToEntry            分录序号到分录行的映射
     * @return 推送参数列表
     */
    private List<AssignBillPushParam> buildPushParamsForMaterialSettle(
            List<Map<String, Object>> entryItems,
            DynamicObject sourceBill,
            String transferType,
            Map<String, Object> baseTarFieldValueMap,
            Map<Integer, DynamicObject> seqToEntry) {

        // Params follow the order of entryItems. An entry sequence listed twice yields two params
        // for the same source entry id.
        List<AssignBillPushParam> pushParams = new ArrayList<>(entryItems.size());
        for (Map<String, Object> entryItem : entryItems) {
            int entrySeq = resolveEntrySeq(entryItem);

            // An unknown sequence aborts the whole request before anything is pushed, since params
            // are only collected in this loop.
            DynamicObject entryRow = seqToEntry.get(entrySeq);
            if (entryRow == null) {
                throw new IllegalArgumentException(
                        String.format(ResManager.loadKDString(
                                "单据未找到分录序号[%d]",
                                "TransferPayMicroService_3",
                                BUNDLE_NAME),entrySeq));
            }
            long entryId = entryRow.getLong("id");

            // The bill id comes from the loaded source bill rather than a parameter; it is the
            // same id transferByEntry resolved.
            AssignBillPushParam pushParam = new AssignBillPushParam(sourceBill.getLong("id"), entryId);
            pushParam.setTransferType(transferType);

            // 基础字段 + entryItem 自定义字段
            Map<String, Object> entryTarFieldValueMap = new HashMap<>(baseTarFieldValueMap);
            // Entry item fields are laid over a fresh copy of the base map. Per-item keys override
            // request-level keys only for this entry and do not reach other entries' maps.
            for (Map.Entry<String, Object> e : entryItem.entrySet()) {
                if (!ENTRY_ITEM_KEYS.contains(e.getKey()) && e.getValue() != null) {
                    entryTarFieldValueMap.put(e.getKey(), e.getValue());
                }
            }

            // 核心转换：按税率将转付款金额拆分为金额和税额
            Object amtValue = entryItem.get(PARAM_TRANSFER_AMT);
            // Without a transferAmt the entry is pushed with the base and item fields only, and no
            // amount, tax or total keys.
            if (amtValue != null) {
                // Strings and numbers are accepted. A non-numeric string throws
                // NumberFormatException and aborts the request.
                BigDecimal transferAmt = toBigDecimal(amtValue);

                // 2位精度
                int precision = 2;
                String taxRateField = getEntryTaxRateField();
                // The rate is read from the entry row loaded with needTaxCalcFields=true and is
                // treated as a percentage.
                BigDecimal taxRate = entryRow.getBigDecimal(taxRateField);

                // The percent rate becomes a fraction with 10 decimals, e.g. 13 gives
                // 0.1300000000. calculateTax receives it with precision 2, and calculateAmount
                // derives e_amount from the total and that tax. A zero or missing rate sends the
                // whole amount as e_amount with zero tax. In both cases the price-tax total field
                // gets the requested transferAmt unchanged.
                if (taxRate != null && taxRate.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal taxRateDecimal = taxRate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
                    // 计算税额
                    BigDecimal tax = TransferAmtAllocateUtils.calculateTax(transferAmt, taxRateDecimal, precision);
                    // 计算金额
                    BigDecimal amount = TransferAmtAllocateUtils.calculateAmount(transferAmt, tax);
                    entryTarFieldValueMap.put("e_amount", amount);
                    entryTarFieldValueMap.put("e_tax", tax);
                    entryTarFieldValueMap.put(getEntryPriceTaxTotalField(), transferAmt);
                } else {
                    entryTarFieldValueMap.put("e_amount", transferAmt);
                    entryTarFieldValueMap.put("e_tax", BigDecimal.ZERO);
                    entryTarFieldValueMap.put(getEntryPriceTaxTotalField(), transferAmt);
                }
            }

            // 物料结算不传 tarInvEntrys
            pushParam.setTarFieldValueMap(entryTarFieldValueMap);
            pushParams.add(pushParam);
        }
        return pushParams;
    }

    /**
     * 构建计划结算分支的推送参数
     * <p>
     * 逻辑：
     * 1. 累加所有 entry 的 transferAmt 得到本次转付款总额
     * 2. 按锁计划行 unplanlockamt 占比计算每行承担的转付款金额（只含所列分录行拆分维度的计划行）
     * 3. 按原始分录行价税合计占比分摊到所列分录行
     * 4. 每条 entry 取对应分录行的分摊金额，拆分为 e_amount / e_tax
     * 5. 将调整后的锁计划信息放入第一条 pushParam 的 tarInvEntrys
     *
     * @param entryItems            入参中的 entries 列表
     * @param sourceBill            源单 DynamicObject
     * @param billId                源单ID
     * @param billNo                源单编号
     * @param transferType          转付款类型
     * @param baseTarFieldValueMap  基础扩展字段
     * @param seqToEntry            分录序号到分录行的映射
     * @return 推送参数列表
     */
    private List<AssignBillPushParam> buildPushParamsForPlanSettle(
            List<Map<String, Object>> entryItems,
            DynamicObject sourceBill,
            long billId,
            String billNo,
            String transferType,
            Map<String, Object> baseTarFieldValueMap,
            Map<Integer, DynamicObject> seqToEntry) {

        // Step 1. 累加本次转付款总额，记下所列分录行及其拆分维度
        BigDecimal totalTransferAmt = BigDecimal.ZERO;
        // Listed entry rows, in request order, whose prices weight the later split of plan shares
        // back onto entries.
        List<DynamicObject> detailRows = new ArrayList<>(entryItems.size());
        Set<Integer> splitDimIds = new HashSet<>(entryItems.size());
        // Step 1 skips an entry whose sequence is not on the bill instead of throwing. That
        // entry's transferAmt still joins the total, and it only fails in step 4, still before any
        // push. resolveEntrySeq throws here if entrySeq is absent.
        for (Map<String, Object> entryItem : entryItems) {
            Object amtValue = entryItem.get(PARAM_TRANSFER_AMT);
            if (amtValue != null) {
                totalTransferAmt = totalTransferAmt.add(toBigDecimal(amtValue));
            }
            DynamicObject listedRow = seqToEntry.get(resolveEntrySeq(entryItem));
            if (listedRow != null) {
                detailRows.add(listedRow);
                // Only split dimensions of listed entries go into the set. Plan rows outside these
                // dimensions later receive a zero share.
                splitDimIds.add(listedRow.getInt("e_splitdimensionid"));
            }
        }

        // Step 2. 按锁计划分摊（只分摊到所列分录行拆分维度的计划行）
        List<Map<String, Object>> adjustedPlanEntries = adjustPlanEntries(sourceBill, totalTransferAmt, splitDimIds);

        // Step 3. 分摊到所列分录行（按原始分录行的 priceTaxTotal 占比）
        DynamicObjectCollection planRows = sourceBill.getDynamicObjectCollection(getPlanEntity());

        // 构建 splitDimensionId → detail 分录 id 的映射
        Map<Integer, Set<Long>> plan2DetailMap = buildPlan2DetailMap(planRows, detailRows);
        // The weight map is keyed by entry id, so an entry listed twice counts once in the
        // price-tax weights. Its later lookups in step 4 return the same allocated amount for both
        // params.
        String priceTaxTotalField = getEntryPriceTaxTotalField();
        Map<Long, BigDecimal> detailIdToPriceTaxTotal = new LinkedHashMap<>(detailRows.size());
        for (DynamicObject detailRow : detailRows) {
            // Weights are the entries' own price-tax totals from the source bill, not the
            // requested transfer amounts.
            detailIdToPriceTaxTotal.put(detailRow.getLong("id"), detailRow.getBigDecimal(priceTaxTotalField));
        }

        // 分摊到分录行
        Map<Long, BigDecimal> resultDetailAmtMap = allocatePlanAmtToDetail(adjustedPlanEntries,
                plan2DetailMap, detailIdToPriceTaxTotal);

        // Step 4. 构建每条 pushParam
        List<AssignBillPushParam> pushParams = new ArrayList<>(entryItems.size());
        // Step 4 walks the request again so params keep request order and each item's own extra
        // fields.
        for (Map<String, Object> entryItem : entryItems) {
            int entrySeq = resolveEntrySeq(entryItem);

            DynamicObject entryRow = seqToEntry.get(entrySeq);
            // Any sequence skipped in step 1 is rejected here, so the request fails as a whole.
            if (entryRow == null) {
                throw new IllegalArgumentException(
                        String.format(ResManager.loadKDString(
                                "单据[%s]未找到分录序号[%d]",
                                "TransferPayMicroService_4",
                                BUNDLE_NAME),
                                billNo,entrySeq));
            }
            long entryId = entryRow.getLong("id");
            AssignBillPushParam pushParam = new AssignBillPushParam(billId, entryId);
            pushParam.setTransferType(transferType);

            // 基础字段 + entryItem 自定义字段（排除 entrySeq、transferAmt）
            Map<String, Object> entryTarFieldValueMap = new HashMap<>(baseTarFieldValueMap);
            for (Map.Entry<String, Object> e : entryItem.entrySet()) {
                if (!ENTRY_ITEM_KEYS.contains(e.getKey()) && e.getValue() != null) {
                    entryTarFieldValueMap.put(e.getKey(), e.getValue());
                }
            }

            // 取本分录行分摊到的价税合计
            BigDecimal allocatedAmt = resultDetailAmtMap.getOrDefault(entryId, BigDecimal.ZERO);
            // allocatedAmt sums every plan share that reached this entry. A result of zero or less
            // leaves the entry without e_amount, e_tax or total keys, though its other fields are
            // still pushed.
            if (allocatedAmt.compareTo(BigDecimal.ZERO) > 0) {
                // 2位精度
                int precision = 2;

                String taxRateField = getEntryTaxRateField();
                BigDecimal taxRate = entryRow.getBigDecimal(taxRateField);

                // The split matches the material branch (percent to a 10-decimal fraction, tax at
                // precision 2), but it is applied to the allocated amount rather than a requested
                // one.
                if (taxRate != null && taxRate.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal taxRateDecimal = taxRate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
                    // 计算税额
                    BigDecimal tax = TransferAmtAllocateUtils.calculateTax(allocatedAmt, taxRateDecimal, precision);
                    // 计算金额
                    BigDecimal amount = TransferAmtAllocateUtils.calculateAmount(allocatedAmt, tax);
                    entryTarFieldValueMap.put("e_amount", amount);
                    entryTarFieldValueMap.put("e_tax", tax);
                    entryTarFieldValueMap.put(getEntryPriceTaxTotalField(), allocatedAmt);
                } else {
                    entryTarFieldValueMap.put("e_amount", allocatedAmt);
                    entryTarFieldValueMap.put("e_tax", BigDecimal.ZERO);
                    entryTarFieldValueMap.put(getEntryPriceTaxTotalField(), allocatedAmt);
                }
            }

            pushParam.setTarFieldValueMap(entryTarFieldValueMap);
            pushParams.add(pushParam);
        }

        // 把调整后的锁计划信息放入第一条推送参数
        if (!adjustedPlanEntries.isEmpty() && !pushParams.isEmpty()) {
            // Every plan row rides on the first param only, including rows with a zero share for
            // split dimensions not listed.
            pushParams.get(0).setTarInvEntrys(adjustedPlanEntries);
        }

        return pushParams;
    }

    /**
     * 按锁计划行 unplanlockamt 占比分摊本次转付款总额，最后一行承担尾差；
     * 拆分维度不在所列分录行中的计划行分摊为 0
     *
     * @param sourceBill       源单 DynamicObject
     * @param totalTransferAmt 本次转付款总额
     * @param splitDimIds      所列分录行的拆分维度
     * @return 调整后的锁计划信息列表
     */
    private List<Map<String, Object>> adjustPlanEntries(DynamicObject sourceBill, BigDecimal totalTransferAmt,
                                                        Set<Integer> splitDimIds) {
        DynamicObjectCollection planRows = sourceBill.getDynamicObjectCollection(getPlanEntity());
        // A bill without plan rows gets no plan entries. allocatePlanAmtToDetail then finds
        // nothing to spread, and every entry ends at zero and is pushed without amount keys.
        if (planRows == null || planRows.isEmpty()) {
            return Collections.emptyList();
        }
        String billNo = sourceBill.getString("billno");
        long billId = sourceBill.getLong("id");
        String payRateField = getPlanPayRateField();

        // 所列计划行未锁定金额合计，及承担尾差的最后一条所列计划行
        BigDecimal totalPlanAmt = BigDecimal.ZERO;
        // Index of the last plan row in a listed split dimension; it absorbs the rounding
        // remainder. It stays -1 when no plan row matches, and then every row receives zero.
        int lastIndex = -1;
        // Only rows in a listed split dimension add their unplanlockamt to the weight total.
        for (int i = 0; i < planRows.size(); i++) {
            if (splitDimIds.contains(planRows.get(i).getInt("p_splitdimensionid"))) {
                totalPlanAmt = totalPlanAmt.add(planRows.get(i).getBigDecimal("unplanlockamt"));
                lastIndex = i;
            }
        }

        // The output has one map per plan row in collection order, with the same keys
        // extractPlanEntries produces.
        List<Map<String, Object>> adjustedEntries = new ArrayList<>(planRows.size());
        BigDecimal allocatedAmt = BigDecimal.ZERO;
        for (int i = 0; i < planRows.size(); i++) {
            DynamicObject planRow = planRows.get(i);
            Map<String, Object> planMap = new HashMap<>(8);
            planMap.put("p_billno", billNo);
            planMap.put("p_billid", billId);
            planMap.put("p_entryid", planRow.getLong("id"));
            planMap.put("p_splitdimensionid", planRow.getInt("p_splitdimensionid"));
            planMap.put(payRateField, planRow.get(payRateField));
            // Example: 100.00 over three listed rows with unplanlockamt 1 each. Each proportion is
            // 1/3 = 0.3333333333, so the first two rows get 33.33 and the last listed row gets
            // 100.00 - 66.66 = 33.34, keeping the sum exact.
            if (!splitDimIds.contains(planRow.getInt("p_splitdimensionid"))) {
                planMap.put("p_transpricetaxtotal", BigDecimal.ZERO);
            } else if (i == lastIndex) {
                // 最后一条所列计划行取剩余金额
                planMap.put("p_transpricetaxtotal", totalTransferAmt.subtract(allocatedAmt));
            } else {
                BigDecimal planAmt = planRow.getBigDecimal("unplanlockamt");
                // When the listed rows' unplanlockamt sums to zero, every non-last listed row gets
                // 0 and the last listed row takes the whole total.
                BigDecimal proportion = totalPlanAmt.signum() == 0 ? BigDecimal.ZERO
                        : planAmt.divide(totalPlanAmt, 10, RoundingMode.HALF_UP);
                // The product is rounded half-up to 2 decimals and added to allocatedAmt, so the
                // last row's remainder absorbs every rounding difference.
                BigDecimal adjustedAmt = totalTransferAmt.multiply(proportion).setScale(2, RoundingMode.HALF_UP);
                planMap.put("p_transpricetaxtotal", adjustedAmt);
                allocatedAmt = allocatedAmt.add(adjustedAmt);
            }
            adjustedEntries.add(planMap);
        }
        return adjustedEntries;
    }

    /**
     * 构建 splitDimensionId → detail分录行 ID 的映射
     */
    private Map<Integer, Set<Long>> buildPlan2DetailMap(
            DynamicObjectCollection planRows, List<DynamicObject> detailRows) {
        // Keys are plan split dimensions. Plan rows sharing a dimension rebuild an equal set under
        // the same key. A dimension with no listed entry maps to an empty set, which
        // allocatePlanAmtToDetail treats as nothing to spread.
        Map<Integer, Set<Long>> plan2DetailMap = new HashMap<>(planRows.size());
        for (DynamicObject planRow : planRows) {
            Integer splitDimId = planRow.getInt("p_splitdimensionid");
            if (splitDimId == null) {
                continue;
            }
            Set<Long> detailIds = new HashSet<>();
            for (DynamicObject detailRow : detailRows) {
                Integer detailSplitDimId = detailRow.getInt("e_splitdimensionid");
                // Every listed row is compared against every plan row, so the cost grows with plan
                // rows times listed rows. Duplicated listed rows collapse by id in the set.
                if (splitDimId.equals(detailSplitDimId)) {
                    detailIds.add(detailRow.getLong("id"));
                }
            }
            plan2DetailMap.put(splitDimId, detailIds);
        }
        return plan2DetailMap;
    }

    /**
     * 将调整后的锁计划金额分摊到分录行（按原始分录行的 priceTaxTotal 占比）
     *
     * @param adjustedPlanEntries 调整后的锁计划条目列表（含 p_splitdimensionid 和 p_transpricetaxtotal）
     * @param plan2DetailMap      splitDimensionId → detail 分录 ID 映射
     * @param detailPriceTaxTotalMap detail 分录 ID → 原始 priceTaxTotal 映射
     * @return detail 分录 ID → 分摊金额映射
     */
    private Map<Long, BigDecimal> allocatePlanAmtToDetail(
            List<Map<String, Object>> adjustedPlanEntries,
            Map<Integer, Set<Long>> plan2DetailMap,
            Map<Long, BigDecimal> detailPriceTaxTotalMap) {

        // Every listed entry starts at zero, so each is present in the result even when no plan
        // share reaches it.
        Map<Long, BigDecimal> resultAmtMap = new LinkedHashMap<>(detailPriceTaxTotalMap.size());
        for (Long detailId : detailPriceTaxTotalMap.keySet()) {
            resultAmtMap.put(detailId, BigDecimal.ZERO);
        }

        // Plan rows are handled one by one. Several rows with the same split dimension each add
        // their own share to the same entries.
        for (Map<String, Object> planEntry : adjustedPlanEntries) {
            Integer splitDimId = (Integer) planEntry.get("p_splitdimensionid");
            if (splitDimId == null) {
                continue;
            }
            // The share was set by adjustPlanEntries. A zero share, or a dimension with no linked
            // entries, is skipped below.
            BigDecimal allocateAmt = toBigDecimal(planEntry.get("p_transpricetaxtotal"));
            Set<Long> detailIds = plan2DetailMap.get(splitDimId);
            if (detailIds == null || detailIds.isEmpty() || allocateAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // 计算原始分录行中关联的 priceTaxTotal 总和
            BigDecimal totalDetailAmt = BigDecimal.ZERO;
            for (Long detailId : detailIds) {
                totalDetailAmt = totalDetailAmt.add(
                        detailPriceTaxTotalMap.getOrDefault(detailId, BigDecimal.ZERO));
            }
            // If the linked entries' price-tax totals add up to zero, this plan share is dropped
            // and reaches no entry.
            if (totalDetailAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // 按本条分录行的 priceTaxTotal 占比分摊
            int remainSize = detailIds.size();
            // Example: a share of 100.00 over entries priced 200 and 100. If the 200 one comes
            // first it gets 100 × 0.6666666667 rounded to 66.67, and the last gets the remainder
            // 33.33. The remainder goes to whichever id the HashSet yields last, not to the last
            // listed entry.
            BigDecimal remainAmt = allocateAmt;
            for (Long detailId : detailIds) {
                BigDecimal disposeAmt;
                // Predecrement makes the final id in the iteration take whatever is left, so each
                // plan share is spread in full.
                if (--remainSize == 0) {
                    disposeAmt = remainAmt;
                } else {
                    BigDecimal detailAmt = detailPriceTaxTotalMap.getOrDefault(detailId, BigDecimal.ZERO);
                    BigDecimal proportion = detailAmt.divide(totalDetailAmt, 10, RoundingMode.HALF_UP);
                    disposeAmt = allocateAmt.multiply(proportion).setScale(2, RoundingMode.HALF_UP);
                }
                BigDecimal oldAmt = resultAmtMap.getOrDefault(detailId, BigDecimal.ZERO);
                resultAmtMap.put(detailId, oldAmt.add(disposeAmt));
                remainAmt = remainAmt.subtract(disposeAmt);
            }
        }
        return resultAmtMap;
    }

    /**
     * 构建分录序号到分录行的映射
     */
    private Map<Integer, DynamicObject> buildSeqToEntryMap(DynamicObject sourceBill) {
        // Both branches of transferByEntry rely on this map. A bill with no entries fails here
        // with the same message extractEntryIds uses.
        DynamicObjectCollection entries = sourceBill.getDynamicObjectCollection(getEntryEntity());
        if (entries == null || entries.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString(
                            "单据id[%d]没有分录数据",
                            "TransferPayMicroService_5",
                            BUNDLE_NAME),sourceBill.getLong("id")));
        }
        Map<Integer, DynamicObject> seqMap = new LinkedHashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            // If two rows share a sequence number, the later row replaces the earlier one.
            // LinkedHashMap keeps the bill's entry order.
            int seq = entry.getInt("seq");
            seqMap.put(seq, entry);
        }
        return seqMap;
    }

    /**
     * 将 Object 转为 BigDecimal
     */
    private BigDecimal toBigDecimal(Object value) {
        // A BigDecimal is returned as is.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            // Other numbers go through double, e.g. Integer 5 becomes 5.0, and a Float may carry
            // binary noise into the amount.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        } else {
            // Strings and other types are parsed from toString(). A null value fails here, so
            // callers check for null before calling.
            return new BigDecimal(value.toString());
        }
    }

    /**
     * 从入参中解析 entrySeq
     */
    private int resolveEntrySeq(Map<String, Object> entryItem) {
        Object seqValue = entryItem.get(PARAM_ENTRY_SEQ);
        if (seqValue == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                    "分录信息中 [%s] 不能为空",
                    "TransferPayMicroService_0",
                    BUNDLE_NAME), PARAM_ENTRY_SEQ));
        }
        // The value must be a Number, and a string sequence throws ClassCastException. Fractional
        // values are truncated, e.g. 2.9 becomes 2.
        return ((Number) seqValue).intValue();
    }

    // ==================== 公共私有辅助方法 ====================

    /**
     * 校验公共必填参数
     *
     * @param requestBody 请求体
     */
    private void validateCommonParams(Map<String, Object> requestBody) {
        // The casts throw ClassCastException for non-string values before the emptiness check
        // runs.
        validateRequired((String) requestBody.get(PARAM_ORG_NUMBER), PARAM_ORG_NUMBER);
        validateRequired((String) requestBody.get(PARAM_BILL_NO), PARAM_BILL_NO);
        validateRequired((String) requestBody.get(PARAM_SUPPLIER_NUMBER), PARAM_SUPPLIER_NUMBER);
    }

    /**
     * 校验按分录转付款参数（在公共参数基础上额外校验 entries）
     *
     * @param requestBody 请求体
     */
    private void validateEntryParams(Map<String, Object> requestBody) {
        validateCommonParams(requestBody);
        // Only a missing or null entries value is rejected here. An empty list is caught in
        // transferByEntry.
        if (requestBody.get(PARAM_ENTRIES) == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                    "必填参数 [%s] 不能为空",
                    "SettleMicroService_0",
                    BUNDLE_NAME), PARAM_ENTRIES));
        }
    }

    /**
     * 校验必填参数非空
     *
     * @param value     参数值
     * @param paramName 参数名
     */
    private void validateRequired(String value, String paramName) {
        // Every required-field failure uses the same localized message, with the parameter name
        // filled in.
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                    "必填参数 [%s] 不能为空",
                    "SettleMicroService_0",
                    BUNDLE_NAME), paramName));
        }
    }

    /**
     * 构建扩展字段映射
     * 将 asstact 设为 supplier DynamicObject、asstacttype 设为往来户实体，
     * 合并 requestBody 中的非核心字段，未指定时带上 sourceBill 的 payproperty。
     *
     * @param requestBody  请求体
     * @param supplier     供应商 DynamicObject
     * @param sourceBill   源单 DynamicObject（用于提取 payproperty）
     * @return 扩展字段映射
     */
    private Map<String, Object> buildTarFieldValueMap(Map<String, Object> requestBody,
                                                       DynamicObject supplier,
                                                       DynamicObject sourceBill) {
        // asstact and asstacttype are set first, so a request carrying either key overrides them.
        Map<String, Object> tarFieldValueMap = new HashMap<>(8);
        tarFieldValueMap.put("asstact", supplier);
        tarFieldValueMap.put("asstacttype", getSupplierEntity());
        // 合并 requestBody 中的非核心字段
        for (Map.Entry<String, Object> entry : requestBody.entrySet()) {
            // The entries list is a core key and is never copied, but request keys with a null
            // value are skipped as well.
            if (!CORE_KEYS.contains(entry.getKey()) && entry.getValue() != null) {
                tarFieldValueMap.put(entry.getKey(), entry.getValue());
            }
        }

        // 自动带上 payproperty（从 sourceBill 取）
        if (!tarFieldValueMap.containsKey("payproperty")) {
            DynamicObject payproperty = sourceBill.getDynamicObject("payproperty");
            if (payproperty != null) {
                tarFieldValueMap.put("payproperty", payproperty);
            }
        }
        return tarFieldValueMap;
    }

    /**
     * 根据组织编码查询组织ID
     *
     * @param orgNumber 组织编码
     * @return 组织ID
     */
    private long queryOrgId(String orgNumber) {
        // Orgs are matched by number. A null result means no org has that number.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id",
                new QFilter[]{new QFilter("number", "=", orgNumber)});
        if (org == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                    "结算组织编码[%s]不存在",
                    "SettleMicroService_4",
                    BUNDLE_NAME
            ), orgNumber));
        }
        return org.getLong("id");
    }

    /**
     * 根据单据编号查询单据ID
     *
     * @param billNo 单据编号
     * @param orgId 组织ID
     * @return 单据ID
     */
    private long queryBillId(String billNo, long orgId) {
        // The bill id is read from the subclass's bill entity, filtered by both bill number and
        // org id.
        DynamicObject bill = QueryServiceHelper.queryOne(getEntity(), "id",
                new QFilter[]{new QFilter("billno", "=", billNo), new QFilter("org", "=", orgId)});
        if (bill == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                    "单据编号[%s]不存在",
                    "TransferPayMicroService_1",
                    BUNDLE_NAME
            ), billNo));
        }
        return bill.getLong("id");
    }

    /**
     * 根据供应商编码查询供应商 DynamicObject
     *
     * @param supplierNumber 供应商编码
     * @return 供应商 DynamicObject
     */
    private DynamicObject querySupplier(String supplierNumber) {
        // 加载供应商基础资料及银行分录字段
        String selectors = "id,name,paymentcurrency,invoicecategory,paycond,settlementtypeid,"
                + "invoicesupplierid,deliversupplierid,receivingsupplierid,bizfunction,"
                + "entry_bank.bankaccount,entry_bank.bank,entry_bank.isdefault_bank";
        // The counterparty is loaded with its bank entry fields, so the asstact object handed to
        // the push service carries them.
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(getSupplierEntity(),
                selectors,
                new QFilter[]{new QFilter("number", "=", supplierNumber)});
        if (supplier == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                    "转付对象编码[%s]不存在",
                    "TransferPayMicroService_2",
                    BUNDLE_NAME
            ), supplierNumber));
        }
        return supplier;
    }

    /**
     * 一次性加载源单数据（分录 id/seq 和计划行字段始终加载，按分录转付款额外加载税率、价税合计等分录字段）
     *
     * @param billId 源单ID
     * @param needTaxCalcFields  是否加载税额计算及分摊所需的分录字段
     * @return 源单 DynamicObject（含分录集合和计划行集合）
     */
    private DynamicObject loadSourceBill(long billId, boolean needTaxCalcFields) {
        String planEntity = getPlanEntity();
        String payRateField = getPlanPayRateField();
        String entryEntity = getEntryEntity();

        // 拼接查询字段
        StringBuilder selectors = new StringBuilder();
        // The field list always includes bill id, number and payproperty, which
        // buildTarFieldValueMap, adjustPlanEntries and extractPlanEntries read.
        selectors.append("id,").append("billno").append(",")
                .append("payproperty").append(",");
        // 分录字段：id + seq
        selectors.append(entryEntity).append(".id,");
        selectors.append(entryEntity).append(".seq,");
        // 按分录：加载分录税率字段和价税合计字段
        if (needTaxCalcFields) {
            // These four entry fields are loaded only for per-entry transfers, which read the
            // rate, price-tax total and split dimension.
            selectors.append(entryEntity).append(".").append(getEntryTaxRateField()).append(",");
            selectors.append(entryEntity).append(".").append(getEntryPriceTaxTotalField()).append(",");
            // 计划结算分摊：需要加载分录行的 e_splitdimensionid 和 unlockamt
            selectors.append(entryEntity).append(".").append("e_splitdimensionid").append(",");
            selectors.append(entryEntity).append(".").append("unlockamt").append(",");
        }
        // 计划行字段
        selectors.append(planEntity).append(".id,");
        // Plan row id, unplanlockamt, split dimension and pay-rate field are loaded in both modes,
        // since both build plan maps from them.
        selectors.append(planEntity).append(".").append("unplanlockamt").append(",");
        selectors.append(planEntity).append(".").append("p_splitdimensionid").append(",");
        selectors.append(planEntity).append(".").append(payRateField);

        // One query loads the bill with both child collections, so later steps read in memory.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(getEntity(),
                selectors.toString(),
                new QFilter[]{new QFilter("id", "=", billId)});
        if (bill == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                    "单据id[%d]不存在",
                    "TransferPayMicroService_6",
                    BUNDLE_NAME
            ), billId));
        }
        return bill;
    }

    /**
     * 从源单 DynamicObject 中提取分录ID列表（从 entries 集合获取，非合计字段）
     *
     * @param sourceBill 源单 DynamicObject
     * @return 分录ID列表
     */
    private List<Long> extractEntryIds(DynamicObject sourceBill) {
        // The bill must have at least one entry, or the whole-bill transfer stops before building
        // params.
        DynamicObjectCollection entries = sourceBill.getDynamicObjectCollection(getEntryEntity());
        if (entries == null || entries.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString(
                            "单据id[%d]没有分录数据",
                            "TransferPayMicroService_5",
                            BUNDLE_NAME),sourceBill.getLong("id")));
        }
        List<Long> entryIds = new ArrayList<>(entries.size());
        // Ids are kept in the bill's entry order, which fixes the order of the whole-bill push
        // params.
        for (DynamicObject entry : entries) {
            entryIds.add(entry.getLong("id"));
        }
        return entryIds;
    }

    /**
     * 从源单 DynamicObject 中提取锁计划信息
     *
     * @param sourceBill 源单 DynamicObject
     * @return 锁计划信息列表
     */
    private List<Map<String, Object>> extractPlanEntries(DynamicObject sourceBill) {
        DynamicObjectCollection planRows = sourceBill.getDynamicObjectCollection(getPlanEntity());
        if (planRows == null || planRows.isEmpty()) {
            return Collections.emptyList();
        }
        String billNo = sourceBill.getString("billno");
        long billId = sourceBill.getLong("id");
        String payRateField = getPlanPayRateField();
        List<Map<String, Object>> planEntries = new ArrayList<>(planRows.size());
        for (DynamicObject planRow : planRows) {
            Map<String, Object> planMap = new HashMap<>(8);
            planMap.put("p_billno", billNo);
            planMap.put("p_billid", billId);
            planMap.put("p_entryid", planRow.getLong("id"));
            // In a whole-bill transfer each plan row passes its full unplanlockamt, with no
            // proportional split.
            planMap.put("p_transpricetaxtotal",
                    planRow.getBigDecimal("unplanlockamt"));
            planMap.put("p_splitdimensionid",
                    planRow.getInt("p_splitdimensionid"));
            planMap.put(payRateField, planRow.get(payRateField));
            planEntries.add(planMap);
        }
        return planEntries;
    }

    /**
     * 构建标准响应结果
     *
     * @param billIds 生成的目标单据ID列表
     * @return 响应结果 {transfer_bill_ids, create_time}
     */
    private Map<String, Object> buildResult(List<Object> billIds) {
        Map<String, Object> result = new HashMap<>(4);
        // A null push result is reported as an empty id list rather than a missing key.
        result.put(RESULT_TRANSFER_BILL_IDS, billIds != null ? billIds : Collections.emptyList());
        // The time is when this result is built, after the push returns, in the server's default
        // time zone.
        result.put(RESULT_CREATE_TIME, new java.text.SimpleDateFormat(DATE_FORMAT).format(new java.util.Date()));
        return result;
    }
}
