/*
 * Checks that bill rows for kit materials stay within the kit base quantity still allowed on the
 * core order row they belong to. buildParam picks the rows whose material is marked as a suite and
 * finds each row's outbound row, either from the row's source fields or by walking BOTP link-up
 * nodes. For "ar_finarbill" it also totals the quantity already on audited bills for each core
 * row. getSuiteQtyMap sends these rows to the remote "getMaxBaseQty" service and turns the reply
 * into a remaining quantity and blue/red full-set flags per core row. checkSuite then spends that
 * remaining quantity row by row and records the rows that exceed it. The instance maps are filled
 * during getSuiteQtyMap and read by checkSuite, so they must be filled before the check loop runs.
 */
package kd.fi.arapcommon.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * The three instance maps are never cleared, so entries from an earlier call on the same instance
 * stay visible to later calls.
 */
public class ArApSuiteService {
    protected static Log logger = LogFactory.getLog(ArApSuiteService.class);
    private final String entityKey;
    private final BillModel billModel;

    /**
     * billModel is resolved once from entityKey, and every entry and field key used below comes
     * from it.
     */
    public ArApSuiteService(String entityKey) {
        this.entityKey = entityKey;
        this.billModel = BillModelFactory.getModel(entityKey);
    }

    // mat缓存<物料ID, 是否套件>
    private final Map<Long, Boolean> materialCache = new HashMap<>(2);

    // 每个财务云单据的单据行ID(key) <--> { 应收出库单单据ID(value.item1), 财务云单据行对应出库行ID(value.item2) }
    private final Map<Long, Tuple<Long, Long>> saloutMapping = new HashMap<>(2);

    /**
     * Maps each key of the remote result, which checkSuite looks up as an outbound row id, to the
     * core order row id that owns the shared remaining quantity.
     */
    private final Map<Long, Long> salout2CoreEntryMapping = new HashMap<>(2);


    /**
     * These keys are read from the remote result and reused as the keys of the per-core-row flag
     * maps built by buildSuiteFullSet.
     */
    private final String HAS_BLUE_ORDER_FULL_SET = "hasblueorderfullset";
    private final String HAS_RED_ORDER_FULL_SET = "hasredorderfullset";

    /**
     * 返回未校验通过的单据行
     */
    public Map<String, List<Integer>> checkSuite(ExtendedDataEntity[] dataEntities) {
        // 套件校验未通过的单据Map key:单据编号, value:校验未通过的行号集合
        List<DynamicObject> billList = new ArrayList<>(dataEntities.length);
        // Key is the bill number and the value holds the seq values of that bill's rows that
        // failed the check; an empty map means every row passed.
        Map<String, List<Integer>> unSuiteMap = new HashMap<>(2);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            billList.add(dataEntity.getDataEntity());
        }
        Map<Long, Map<String, Boolean>> suiteFullSetMap = new HashMap<>();
        // Besides returning remaining quantities, this call fills materialCache, saloutMapping and
        // salout2CoreEntryMapping, and the loop below depends on all three.
        Map<Long, BigDecimal> suiteQtyMap = getSuiteQtyMap(billList, suiteFullSetMap);

        // A null result means no row needed a kit check, so every row passes.
        if (suiteQtyMap == null) {
            return unSuiteMap;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = dataEntity.getBillNo();

            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection(this.billModel.ENTRY);
            for (DynamicObject entry : entryColl) {
                DynamicObject material = entry.getDynamicObject(this.billModel.E_MATERIAL);
                if (material == null) {
                    continue;
                }
                // Only rows whose material was cached as a suite are checked, and only if an
                // outbound row was mapped for them.
                if (Boolean.TRUE.equals(this.materialCache.get(material.getLong("id")))) {
                    long entryid = entry.getLong("id");
                    Tuple<Long, Long> tuple = this.saloutMapping.get(entryid);
                    if (tuple != null) {
                        // 源单分录id
                        Long srcEntryId = tuple.item2;
                        // When the row id is 0, the source entry id comes from the row's own
                        // source-bill entry field instead of from the mapping tuple.
                        if (entryid == 0L){
                            srcEntryId = entry.getLong(this.billModel.E_SOURCEBILLENTRYID);
                        }
                        Long coreBillEntryId = this.salout2CoreEntryMapping.get(srcEntryId);
                        // 未找到对应的核心单据行，跳过
                        if (coreBillEntryId == null) {
                            continue;
                        }

                        // This remaining quantity is shared by every row of every bill in this
                        // call that points at the same core row, and it shrinks as rows pass.
                        BigDecimal maxBaseSuiteQty = suiteQtyMap.get(coreBillEntryId);
                        if (maxBaseSuiteQty == null) {
                            continue;
                        }

                        BigDecimal baseQty = entry.getBigDecimal(this.billModel.E_BASEUNITQTY);
                        Map<String, Boolean> suiteFullSet = suiteFullSetMap.get(coreBillEntryId);
                        logger.info("baseQty:{}, maxBaseSuiteQty:{}, coreBillEntryId:{}", baseQty, maxBaseSuiteQty, coreBillEntryId);
                        // A positive quantity reads the blue flag and a negative one reads the red
                        // flag. A set flag lets the row pass without using up quantity, while a
                        // zero quantity falls through to the check below.
                        int sign = baseQty.signum();
                        if(suiteFullSet != null){
                            if (sign > 0){
                                // 如果是蓝字单，此时看蓝字标志是否标记
                                if (suiteFullSet.get(HAS_BLUE_ORDER_FULL_SET)){
                                    // 已标记则放过
                                    continue;
                                }
                            } else if (sign < 0 ){
                                // 如果是红字单，此时看红字标志是否标记
                                if (suiteFullSet.get(HAS_RED_ORDER_FULL_SET)){
                                    // 已标记则放过
                                    continue;
                                }
                            }
                        }


                        // Example: remaining 10 and a row of 4 passes, leaving 6; a following row
                        // of 7 fails because 7 > 6, and its seq is recorded while 6 stays. A zero
                        // quantity always fails. Because the comparison uses absolute values, a
                        // row of -3 against remaining 10 passes and the subtraction leaves 13.
                        if (baseQty.signum() != 0 && baseQty.abs().compareTo(maxBaseSuiteQty.abs()) <= 0) {
                            // 提前把剩余配套额度扣除
                            maxBaseSuiteQty = maxBaseSuiteQty.subtract(baseQty);
                            suiteQtyMap.put(coreBillEntryId, maxBaseSuiteQty);
                        } else {
                            handleUnSuiteMap(unSuiteMap, billNo, entry);
                        }
                    }
                }
            }
        }
        return unSuiteMap;
    }

    /**
     * Creates the bill's list on its first failing row and appends the row's seq; putting the same
     * list back again is harmless.
     */
    private void handleUnSuiteMap(Map<String, List<Integer>> unSuiteMap, String billNo, DynamicObject entry) {
        List<Integer> entrySeqs = unSuiteMap.get(billNo);
        if (entrySeqs == null) {
            entrySeqs = new ArrayList<>(2);
        }
        entrySeqs.add(entry.getInt("seq"));
        unSuiteMap.put(billNo, entrySeqs);
    }

    /**
     * <核心单据entryId, 核心单据entryId对应最大可出套件基本数量>
     */
    public Map<Long, BigDecimal> getSuiteQtyMap(List<DynamicObject> billList, Map<Long, Map<String, Boolean>> suiteFullSetMap) {
        // These are the names of the fields read from each value of the remote result.
        String maxOutBaseQty = "maxOutBaseQty";
        String mainBillEntryId = "mainBillEntryId";
        logger.info("ArApSuiteService entityKey:" + this.entityKey);
        Map<Long, BigDecimal> oldSuiteQtySumMap = new HashMap<>(2);

        // buildParam also fills oldSuiteQtySumMap and saloutMapping as side effects.
        List<Map<String, Object>> param = buildParam(billList, oldSuiteQtySumMap);
        // This returns null rather than an empty map, and checkSuite treats null as nothing to
        // check.
        if (param.isEmpty()) {
            logger.info("ArApSuiteService No Suite Bill!!!");
            return null;
        }
        Map<Long, Map<String, Object>> invokeResult;
        // The remote call runs in its own new transaction. On an exception that transaction is
        // marked for rollback and the exception is rethrown, so the caller's check fails.
        try (TXHandle tx = TX.requiresNew("ArApSuiteService")) {
            try {
                logger.info("ArApSuiteService invoke begin. Params:" + JSON.toJSONString(param));
                invokeResult = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "im", "InvKitService", "getMaxBaseQty", new Object[]{param});
                logger.info("ArApSuiteService invoke end. Result:" + JSON.toJSONString(invokeResult));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        Map<Long, BigDecimal> suiteQtyMap = new HashMap<>(invokeResult.size());
        // Only for "ar_finarbill" is the quantity already on audited bills subtracted from the
        // service's maximum.
        if ("ar_finarbill".equals(entityKey)) {
            for (Map.Entry<Long, Map<String, Object>> entry : invokeResult.entrySet()) {
                Map<String, Object> value = entry.getValue();
                BigDecimal apiQty = (BigDecimal) value.get(maxOutBaseQty);
                Long coreBillEntryId = (Long) value.get(mainBillEntryId);
                salout2CoreEntryMapping.put(entry.getKey(), coreBillEntryId);
                // 如果已经计算过了，相信api返回的是对的
                if (suiteQtyMap.get(coreBillEntryId) != null) {
                    continue;
                }
                // 如果没有计算过，就取出或默认0 调用api计算= totalQty - elsQty
                BigDecimal oldSuiteQty = oldSuiteQtySumMap.computeIfAbsent(coreBillEntryId, v -> BigDecimal.ZERO);
                // Example: the service returns 10 and audited bills already hold 4 for that core
                // row, so 6 remains to be spent in checkSuite.
                BigDecimal unVerifyBaseQty = apiQty.subtract(oldSuiteQty);
                suiteQtyMap.put(coreBillEntryId, unVerifyBaseQty);

                // 蓝 or 红
                buildSuiteFullSet(coreBillEntryId, value, suiteFullSetMap);

            }
        } else {
            for (Map.Entry<Long, Map<String, Object>> entry : invokeResult.entrySet()) {
                // 此处key为 单据行Id
                Long coreBillEntryId = (Long) entry.getValue().get(mainBillEntryId);
                salout2CoreEntryMapping.put(entry.getKey(), coreBillEntryId);
                // Here the service value is used as is, and a later outbound row of the same core
                // row overwrites the earlier value.
                suiteQtyMap.put(coreBillEntryId, (BigDecimal) entry.getValue().get(maxOutBaseQty));
                // 蓝 or 红
                buildSuiteFullSet(coreBillEntryId, entry.getValue(), suiteFullSetMap);
            }
        }
        logger.info("ArApSuiteService salout2CoreEntryMapping:" + JSON.toJSONString(salout2CoreEntryMapping));
        logger.info("ArApSuiteService VIPMSG suiteQtyMap:" + JSON.toJSONString(suiteQtyMap));
        logger.info("ArApSuiteService suiteFullSetMap:" + (suiteFullSetMap != null ? JSON.toJSONString(suiteFullSetMap) : ""));
        return suiteQtyMap;
    }


    /**
     * Both flags default to false, so a missing key or an unrecognised value counts as not marked.
     * The flag map for a core row is replaced on every call, so the last result for that row wins.
     */
    private void buildSuiteFullSet(Long coreBillEntryId, Map<String, Object> value, Map<Long, Map<String, Boolean>> suiteFullSetMap) {
        Boolean blue = Boolean.FALSE;
        Boolean red = Boolean.FALSE;
        if (value.containsKey(HAS_BLUE_ORDER_FULL_SET) && isTrue(value.get(HAS_BLUE_ORDER_FULL_SET))) {
            blue = Boolean.TRUE;
        }
        if (value.containsKey(HAS_RED_ORDER_FULL_SET) && isTrue(value.get(HAS_RED_ORDER_FULL_SET))) {
            red = Boolean.TRUE;
        }
        Map<String, Boolean> suiteFullSet = new HashMap<>(2);
        suiteFullSet.put(HAS_BLUE_ORDER_FULL_SET, blue);
        suiteFullSet.put(HAS_RED_ORDER_FULL_SET, red);
        suiteFullSetMap.put(coreBillEntryId, suiteFullSet);
    }

    /**
     * Accepts a Boolean or a string equal to "true" ignoring case; numbers and every other type
     * give false.
     */
    private boolean isTrue(Object obj) {
        try {
            if (obj == null) {
                return false;
            }
            if (obj instanceof Boolean) {
                return (boolean) obj;
            }
            if (!(obj instanceof String)) {
                return false;
            }
            String str = (String) obj;
            return "true".equalsIgnoreCase(str);

        } catch (Exception e) {
            logger.error("类型转换异常，默认false");
            return false;
        }
    }

    /**
     * Overload for callers that only need the quantities; the full-set flags are collected into a
     * throwaway map.
     */
    public Map<Long, BigDecimal> getSuiteQtyMap(List<DynamicObject> billList) {
        return getSuiteQtyMap(billList, new HashMap<>());
    }

    private List<Map<String, Object>> buildParam(List<DynamicObject> billList, Map<Long, BigDecimal> oldSuiteQtySumMap) {
        String billEntity = "billEntity";
        String billId = "billId";
        String billEntryId = "billEntryId";
        String salOutBillId = "salOutBillId";
        String salOutBillEntryId = "salOutBillEntryId";

        // Any other entityKey takes the non-finar branch below but adds no rows, because the
        // isBusar check fails.
        boolean isFinar = "ar_finarbill".equals(this.entityKey);
        boolean isBusar = "ar_busbill".equals(this.entityKey);

        List<Long> billIdList = new ArrayList<>(billList.size());
        List<Long> billEntryIdList = new ArrayList<>(billList.size());
        List<Long> coreBillIdList = new ArrayList<>(billList.size());
        List<Long> coreBillEntryIdList = new ArrayList<>(billList.size());
        List<DynamicObject> entryCheckList = new ArrayList<>(2);
        for (DynamicObject bill : billList) {
            // Skipped bills contribute no rows. For "ar_finarbill" these are bills that are
            // written off, have istransfer set, or use the ARFIN_BORROW bill type; for
            // "ar_busbill" they are bills with isadjust set.
            if ((isFinar && (bill.getBoolean("iswrittenoff")// 应收单已核销
                    || bill.getBoolean("istransfer")// 应收单为业务系统传入
                    || BillTypeConsts.ARFIN_BORROW.equals(bill.get("billtype.id")))) ||// 应收单为预收借记单
                    (isBusar && bill.getBoolean("isadjust"))) {
                continue;
            }
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection(this.billModel.ENTRY);
            for (DynamicObject entry : entryColl) {

                DynamicObject material = entry.getDynamicObject(this.billModel.E_MATERIAL);
                if (material == null) {
                    continue;
                }
                Long materialid = material.getLong("id");
                // Suite status comes from the loaded material when it carries a "suite" property.
                // Otherwise the materials of all bills are loaded in one query, and a material not
                // found there counts as not a suite.
                Boolean isSuite = this.materialCache.get(materialid);
                if (isSuite == null) {
                    if (material.containsProperty("suite")) {
                        isSuite = material.getBoolean("suite");
                        this.materialCache.put(materialid, isSuite);
                    } else {
                        initMaterialCache(billList);
                        isSuite = this.materialCache.getOrDefault(materialid, false);
                    }
                }
                if (!isSuite) {
                    continue;
                }

                if (isFinar) {
                    //------------------------应收出库单单据----------------------------
                    Object coreBillType = entry.get(this.billModel.E_COREBILLTYPE);
                    Long coreBillEntryid = entry.getLong(this.billModel.E_COREBILLENTRYID);
                    Long coreBillId = entry.getLong(this.billModel.E_COREBILLID);
                    // Only rows whose core bill type is "sm_salorder" or "sm_returnapply" with
                    // non-zero ids feed the audited-quantity query, but every suite row is queued
                    // for the remote call.
                    if (isNeedCheck(coreBillType, coreBillId, coreBillEntryid)) {
                        coreBillIdList.add(coreBillId);
                        coreBillEntryIdList.add(coreBillEntryid);
                    }
                    entryCheckList.add(entry);

                    //------------------------应收单对应出库行ID----------------------------
                    long entryId = entry.getLong("id");
                    // When the header source type is "im_saloutbill", the row's source fields
                    // already name the outbound row. Otherwise the row is queued for the BOTP
                    // lookup below.
                    if ("im_saloutbill".equals(bill.get(this.billModel.HEAD_SOURCEBILLTYPE))) {
                        saloutMapping.put(entryId, Tuple.create(entry.getLong(this.billModel.E_SOURCEBILLID), entry.getLong(this.billModel.E_SOURCEBILLENTRYID)));
                    } else {
                        //反算需要数据
                        billIdList.add(bill.getLong("id"));
                        billEntryIdList.add(entryId);
                    }
                }else{
                    // 应收单出库而来的单据
                    if (isBusar && "im_saloutbill".equals(bill.get(this.billModel.HEAD_SOURCEBILLTYPE))) {
                        entryCheckList.add(entry);
                    }
                }
            }
        }
        // 如果单据行来源应收单来源是不包含出库单的，则需要反查BOTP
        if (isFinar){
            // billIdList gets one entry per queued row, so the same bill id can appear several
            // times.
            List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(this.entityKey,
                    this.billModel.ENTRY, billIdList.toArray(new Long[0]), billEntryIdList.toArray(new Long[0]),
                    OperateOption.create());
            if (bfRowLinkUpNodes != null && !bfRowLinkUpNodes.isEmpty()) {
                // The main table id of "im_saloutbill" is what findSourceEntryNodes uses to
                // recognise outbound nodes in the link-up tree.
                TableDefine tableDefine = EntityMetadataCache.loadTableDefine("im_saloutbill", "im_saloutbill");
                Long upTableId = tableDefine.getTableId();
                for (Long entryId : billEntryIdList) {
                    // Takes the first link-up node whose row entry id equals this row's id;
                    // without such a node the row gets no outbound mapping and is left out of the
                    // remote call.
                    Optional<BFRowLinkUpNode> entryNodeOptional = bfRowLinkUpNodes.stream().filter(bfRowLinkUpNode -> bfRowLinkUpNode.getRowId().getEntryId().compareTo(entryId) == 0).findFirst();
                    if (entryNodeOptional.isPresent()) {
                        BFRowLinkUpNode entryNode = entryNodeOptional.get();
                        // 向上查找出库单行
                        List<BFRowLinkUpNode> sourceNodes = findSourceEntryNodes(entryNode, upTableId,
                                entryId);
                        if (!ObjectUtils.isEmpty(sourceNodes)) {
                            // 存在多源单, 取第一个即可
                            BFRowId rowId = sourceNodes.get(0).getRowId();
                            saloutMapping.put(entryId, Tuple.create(rowId.getBillId(), rowId.getEntryId()));
                        }
                    }
                }
            }

            // The result has one record per matching entry row, carrying the entry fields
            // flattened into it.
            if (!coreBillEntryIdList.isEmpty() ) {
                String baseUnitQtyKey = "entry.e_baseunitqty";
                DynamicObjectCollection oldBillColl = QueryServiceHelper.query(this.entityKey, "id,billstatus,billtype,entry.id,entry.corebillid,entry.corebillentryid," + baseUnitQtyKey

                        , new QFilter[] { new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                        , new QFilter("istransfer", "=", Boolean.FALSE)// 排除业务系统传入的应收单
                        , new QFilter("billtype", "!=", BillTypeConsts.ARFIN_BORROW)// 排除预收借记单
                        , new QFilter("entry.corebillid", "in", coreBillIdList)
                        , new QFilter("entry.corebillentryid", "in", coreBillEntryIdList) });

                if (!oldBillColl.isEmpty()) {
                    for (DynamicObject oldBill : oldBillColl) {
                        // Sums the base quantity per core entry id. Example: two audited rows of 3
                        // and 1 for the same core row give 4.
                        long corebillentryid = oldBill.getLong("entry.corebillentryid");
                        BigDecimal baseUnitQty = oldBill.getBigDecimal(baseUnitQtyKey);
                        BigDecimal entryQty = oldSuiteQtySumMap.computeIfAbsent(corebillentryid, v -> BigDecimal.ZERO);
                        entryQty = entryQty.add(baseUnitQty);
                        oldSuiteQtySumMap.put(corebillentryid, entryQty);
                    }
                    logger.info("ArApSuiteService data on the way. oldSuiteQtySumMap:" + JSON.toJSONString(oldSuiteQtySumMap));
                }
            }
        }

        // Builds one parameter map per queued row. The core bill fields are included only when
        // isNeedCheck passes, and an "ar_finarbill" row without an outbound mapping is dropped.
        List<Map<String, Object>> params = new ArrayList<>(entryCheckList.size());
        for (DynamicObject entry : entryCheckList) {
            Map<String, Object> param = new HashMap<>(2);
            Object coreBillType = entry.get(this.billModel.E_COREBILLTYPE);
            Long coreBillEntryid = entry.getLong(this.billModel.E_COREBILLENTRYID);
            Long coreBillId = entry.getLong(this.billModel.E_COREBILLID);

            if (isNeedCheck(coreBillType, coreBillId, coreBillEntryid)) {
                param.put(billEntity, coreBillType);
                param.put(billId, coreBillId);
                param.put(billEntryId, coreBillEntryid);
            }

            Long entryId = entry.getLong("id");
            if (isFinar){
                Tuple<Long, Long> tuple = this.saloutMapping.get(entryId);
                if (tuple != null) {
                    param.put(salOutBillId, tuple.item1);
                    param.put(salOutBillEntryId, tuple.item2);
                    params.add(param);
                }
            }else{
                // For "ar_busbill" the mapping is taken from the row's own source fields and
                // recorded here, so checkSuite can find it.
                Long srcBillId = entry.getLong(this.billModel.E_SOURCEBILLID);
                Long srcBillEntryId = entry.getLong(this.billModel.E_SOURCEBILLENTRYID);
                this.saloutMapping.put(entryId, Tuple.create(srcBillId, srcBillEntryId));
                param.put(salOutBillId, srcBillId);
                param.put(salOutBillEntryId, srcBillEntryId);
                params.add(param);
            }
        }
        return params;
    }

    /**
     * 递归查找上游中属于指定主表且不是当前行的节点
     */
    private List<BFRowLinkUpNode> findSourceEntryNodes(BFRowLinkUpNode node, Long sMainTableId, Long entryId) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>(2);
        BFRowId rowId = node.getRowId();
        if (rowId.getMainTableId().compareTo(sMainTableId) == 0 && rowId.getEntryId().compareTo(entryId) != 0) {
            nodes.add(node);
        } else {
            for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
                nodes.addAll(findSourceEntryNodes(sNode, sMainTableId, entryId));
            }
        }
        return nodes;
    }

    /**
     * True only when both ids are non-null and non-zero and the core bill type is one of the two
     * order types.
     */
    private boolean isNeedCheck(Object coreBillType, Long coreBillId, Long coreBillEntryid) {
        return coreBillId != null && coreBillId != 0L && coreBillEntryid != null && coreBillEntryid != 0L
                && ("sm_salorder".equals(coreBillType) || "sm_returnapply".equals(coreBillType));
    }

    /**
     * Collects material ids from every row of every bill, including bills buildParam skips, and
     * loads id and suite in one call. Materials the lookup does not return stay uncached.
     */
    private void initMaterialCache(List<DynamicObject> billList) {
        Set<Object> idSet = new HashSet<>();
        for (DynamicObject bill : billList) {
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection(this.billModel.ENTRY);
            for (DynamicObject entry : entryColl) {
                DynamicObject material = entry.getDynamicObject(this.billModel.E_MATERIAL);
                if (material == null) {
                    continue;
                }
                Long id = material.getLong("id");
                idSet.add(id);
            }
        }
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper
                .loadFromCache("bd_material", "id,suite", new QFilter[] { new QFilter("id", "in", idSet) });
        for (DynamicObject material : materialMap.values()) {
            this.materialCache.put(material.getLong("id"), material.getBoolean("suite"));// 物料ID, 是套件
        }
    }

}
