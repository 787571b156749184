/*
 * Loads receivable, payable and cash bills of one business organisation for settlement matching.
 * The constructor turns an RPABillDataParam into an organisation-and-condition filter, a sort
 * order and the dimension strategies. loadDimensionMapping queries one row per bill entry and
 * normalises the trading-partner column. It then groups each entry's bill id, entry id and
 * unsettled-amount sign under every dimension-value key the row produces. loadBillsByIdAndEntryId
 * then loads the full bills for the chosen ids and drops every entry not asked for. Subclasses
 * supply the organisation field, entry collection name and base bill fields; payDimensionIds only
 * affects bill loading, so any setter call must come before it.
 */
package kd.fi.arapcommon.service.rpascheme.dataloader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.DimensionJoiner;
import kd.fi.arapcommon.service.DimensionValueResolver;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.rpascheme.entity.BillEntryInfo;
import kd.fi.arapcommon.service.rpascheme.entity.DimensionMatchInfo;
import kd.fi.arapcommon.service.rpascheme.entity.MatchParam;
import kd.fi.arapcommon.service.rpascheme.entity.MatchStrategyEnum;
import kd.fi.arapcommon.service.rpascheme.entity.RPABillDataParam;
import kd.fi.arapcommon.util.EmptyUtils;

public abstract class AbstractRPABillDataLoader implements RPABillDataLoader {

    /**
     * Seed of the dimension key; only used on its own, as the single key every row maps to when no
     * dimension strategy is configured.
     */
    private static final String DIMENSION_PREIX = "dimensionPrefix";

    protected long orgId; // 业务组织
    protected int settleModel; // 结算模式,1:立即结算
    protected QFilter filter; // 过滤条件
    protected String timeOrder; // 查询排序
    protected List<DimensionMatchInfo> dimensionMatchInfos;// 维度策略信息集合
    protected String entityName; // 实体标识
    protected boolean isLoadPartner; // 是否加载往来单位
    protected Set<String> matchFields; // 匹配字段
    protected Collection<Long> payDimensionIds;// 支付类型 维度 id

    protected AbstractRPABillDataLoader(RPABillDataParam param) {
        this.orgId = param.getOrgId();
        this.settleModel = param.getSettleModel();
        this.entityName = param.getEntityName();
        // getFilter reads this.orgId and entityName, so both must be assigned before this line.
        this.filter = getFilter(param.getFilterCondition(), entityName);
        // Sort clause used by both queries, e.g. a date field "bizdate" with order "asc" gives
        // "bizdate asc".
        this.timeOrder = param.getDateSrc() + " " + param.getTimeOrder();
        this.dimensionMatchInfos = param.getDimensionMatchInfos();
        this.isLoadPartner = param.isLoadPartner();
        this.matchFields = param.getMatchFields();
        this.payDimensionIds = param.getPayDimensionIds();
    }

    @Override
    public DynamicObject[] loadBillsByIdAndEntryId(Set<Long> ids, List<Long> entryIds) {
        QFilter qFilter = new QFilter("id", "in", ids);
        // Bills come back sorted by timeOrder with the fields from getBillSelector; entries are
        // pruned below.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, String.join(",", getBillSelector()),
                qFilter.toArray(), this.timeOrder);
        // 过滤掉无用的结算记录
        Map<Long, Long> entryIdMap = new HashMap<>(entryIds.size());
        // The map only serves as a set of wanted entry ids; an empty list leaves every loaded bill
        // with an empty entry collection.
        for (Long entryId : entryIds) {
            entryIdMap.put(entryId, entryId);
        }
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entityEntryName());
            Iterator<DynamicObject> iterator = entries.iterator();
            // Removal goes through the iterator so the collection can shrink while it is walked;
            // wanted entry ids that belong to other bills are simply never matched.
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                long entryId = entry.getLong("id");
                if (entryIdMap.get(entryId) == null) {
                    iterator.remove();
                }
            }
        }
        return bills;
    }

    @Override
    public Map<String, List<BillEntryInfo>> loadDimensionMapping() {
        // Each row is one bill entry carrying id, entryId, the dimension fields and unsettleamt,
        // restricted by the org and condition filter.
        DataSet dataSet = QueryServiceHelper.queryDataSet("loadDimensionMapping", this.entityName,
                String.join(",", getDimensionSelector()), this.filter.toArray(), this.timeOrder);
        List<Map<String, Object>> dataList = dataSet2List(dataSet);
        // The rows are copied into maps first, so the data set can be closed before the partner
        // lookups run.
        dataSet.close();
        if (isLoadPartner) {
            // 模型定义为loadPartner为true，即加载往来客商时，[往来客商][业务往来档案]字段就不用再加载出来了，只处理[往来客商][往来客商]字段
            repairDataListByPartner(dataList);
        } else {
            // 模型定义为loadPartner为false，即不加载往来客商时，处理[往来客商][业务往来档案]字段取主档
            repairDataListByMaster(dataList);
        }
        // 加载出未完结的单据，不参与后序预结算计算
        Map<Long, Long> unFinishedIdMap = loadUnfinishedIdMap(dataList);
        // 维度值对应单据和单据分录
        Map<String, List<BillEntryInfo>> resultMap = new HashMap<>(8);
        // Rows from bills marked unfinished are skipped; a bill with several entries yields
        // several rows with the same id.
        for (Map<String, Object> rowData : dataList) {
            // 获取维度值组合
            Set<String> dimensionKeys;
            Long id = (Long) rowData.get("id");
            if (unFinishedIdMap.get(id) != null) {
                continue;
            }
            Long entryId = (Long) rowData.get("entryId");
            // The sign stays 0 when unsettleamt is null or not a BigDecimal, so such entries count
            // as having a zero balance.
            int amtSign = 0;
            Object unsettleAmtObj = rowData.get("unsettleamt");
            if (unsettleAmtObj instanceof BigDecimal) {
                amtSign = ((BigDecimal) unsettleAmtObj).signum();
            }
            dimensionKeys = buildDimensionKeys(rowData);
            // Each key gets its own BillEntryInfo, so one entry whose dimension values resolve to
            // keys A and B appears in both lists.
            for (String dimensionKey : dimensionKeys) {
                BillEntryInfo info = new BillEntryInfo(id, entryId, amtSign);
                if (resultMap.get(dimensionKey) != null) {
                    resultMap.get(dimensionKey).add(info);
                } else {
                    List<BillEntryInfo> entryInfos = new ArrayList<>(8);
                    entryInfos.add(info);
                    resultMap.put(dimensionKey, entryInfos);
                }
            }
        }
        return resultMap;
    }

    /**
     * Default finds no unfinished bills; subclasses may return bill ids as keys, and only a
     * non-null lookup matters to loadDimensionMapping.
     */
    protected Map<Long, Long> loadUnfinishedIdMap(List<Map<String, Object>> dataList) {
        return new HashMap<>(1);
    }

    /**
     * Field names are the query aliases, which is why later code reads "entryId" and "unsettleamt"
     * directly.
     */
    private List<Map<String, Object>> dataSet2List(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        List<Map<String, Object>> dataList = new ArrayList<>(64);
        for (Row row : dataSet) {
            Map<String, Object> rowMap = new HashMap<>(8);
            int fieldCount = rowMeta.getFieldCount();
            for (int i = 0; i < fieldCount; i++) {
                String fieldName = rowMeta.getFieldName(i);
                Object value = row.get(i);
                rowMap.put(fieldName, value);
            }
            dataList.add(rowMap);
        }
        return dataList;
    }

    /**
     * 模型定义为loadPartner为true，即加载往来客商时，这里只处理[往来客商][往来客商]字段：通过客户或供应商的业务伙伴将其转换为业务伙伴id，
     * 找不到业务伙伴的数据将被移除
     */
    private void repairDataListByPartner(List<Map<String, Object>> dataList) {
        // A null asstactid also goes into the set; such a row matches no customer or supplier and
        // is removed below.
        Set<Long> asstactIds = new HashSet<>(8);
        for (Map<String, Object> row : dataList) {
            Long asstactId = (Long) row.get("asstactid");
            // 查询出的往来客商应该只保存业务往来档案，如果查询出的数据是叶子节点，取出其父节点（业务伙伴）
            asstactIds.add(asstactId);
        }
        Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer", "id,bizpartner.id", new QFilter[]{new QFilter("id", "in", asstactIds)});
        Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,bizpartner.id", new QFilter[]{new QFilter("id", "in", asstactIds)});
        Iterator<Map<String, Object>> dataListItr = dataList.iterator();
        while (dataListItr.hasNext()) {
            Map<String, Object> data = dataListItr.next();
            Object asstactId = data.get("asstactid");
            DynamicObject customer = customers.get(asstactId);
            // Customers are checked first, so an id found in both tables resolves to the
            // customer's business partner.
            if (customer != null && customer.getLong("bizpartner.id") != 0L) {
                data.put("asstactid", customer.getLong("bizpartner.id"));
            } else {
                DynamicObject supplier = suppliers.get(asstactId);
                if (supplier != null && supplier.getLong("bizpartner.id") != 0L) {
                    data.put("asstactid", supplier.getLong("bizpartner.id"));
                } else {
                    // Rows whose partner id is missing or 0 are dropped, so those entries take no
                    // part in matching.
                    dataListItr.remove();
                }
            }
        }
    }

    /**
     * 模型定义为loadPartner为false，即不加载往来客商时，这里处理[往来客商][业务往来档案]字段为主档id，如果往来客商关联字段没有配置则
     * 不作处理
     */
    private void repairDataListByMaster(List<Map<String, Object>> dataList) {
        // Null or empty ids are left out; if none remain, the rows keep their values and no lookup
        // is made.
        Set<Long> asstactIds = new HashSet<>(8);
        for (Map<String, Object> row : dataList) {
            Long asstactId = (Long) row.get("asstactid");
            if (EmptyUtils.isNotEmpty(asstactId)) {
                asstactIds.add(asstactId);
            }
        }
        if (asstactIds.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer", "id,masterid", new QFilter[]{new QFilter("id", "in", asstactIds)});
        Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,masterid", new QFilter[]{new QFilter("id", "in", asstactIds)});
        for (Map<String, Object> data : dataList) {
            Object asstactId = data.get("asstactid");
            DynamicObject customer = customers.get(asstactId);
            // Rows whose id is neither a customer nor a supplier keep their original asstactid,
            // unlike the partner mode, which removes them.
            if (customer != null) {
                data.put("asstactid", customer.getLong("masterid"));
            } else {
                DynamicObject supplier = suppliers.get(asstactId);
                if (supplier != null) {
                    data.put("asstactid", supplier.getLong("masterid"));
                }
            }
        }
    }

    @Override
    public void setPayDimensionIds(Collection<Long> payDimensionIds) {
        this.payDimensionIds = payDimensionIds;
    }

    private List<String> getBillSelector() {
        // Fields are added in order: subclass bill fields, profit centres, match fields, extension
        // keys, then pay-dimension fields.
        List<String> selector = new ArrayList<>(64);
        // 单据和结算记录的字段信息
        List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys(this.entityName);

        // 单据表体的往来维度字段
        selector.addAll(billSelector());
        addProfitCenterFields(selector);

        if (this.matchFields != null && this.matchFields.size() > 0) {
            selector.addAll(processMatchFields());
        }

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.entityName);
        // The entry property must be an EntryProp, since its item type is needed to test which
        // extension keys live on the entry.
        DynamicObjectType entryType = ((EntryProp) mainType.getProperty(entityEntryName())).getDynamicCollectionItemPropertyType();

        for (SettleRecordExtDataListKeyVO key : keys) {
            String filedKey = key.getBillKey();
            // 分别获取单据头字段
            DynamicProperty headProperty = mainType.getProperty(filedKey);
            // A key present on both header and entry is added twice.
            if (headProperty != null) {
                selector.add(filedKey);
            }
            // 获取单据体字段
            DynamicProperty property = entryType.getProperty(filedKey);
            if (property != null) {
                selector.add(filedKey);
            }
        }
        // 处理支付类型维度字段
        if (payDimensionIds != null && !payDimensionIds.isEmpty()) {
            // Only finance bills have a plan entry; other entities pass a null plan entry key.
            String matEntryKey;
            String planEntryKey = null;
            if ("ar_finarbill".equals(entityName)) {
                matEntryKey = "entry";
                planEntryKey = "planentity";
            } else if ("ap_finapbill".equals(entityName)) {
                matEntryKey = "detailentry";
                planEntryKey = "planentity";
            } else {
                matEntryKey = "entry";
            }
            List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsByIds(entityName, payDimensionIds, matEntryKey, planEntryKey);
            selector.addAll(dimSelectors);
        }
        return selector;
    }

    /**
     * 维度、单据、分录、未结算金额
     */
    private List<String> getDimensionSelector() {
        // The aliases entryId and unsettleamt are the names loadDimensionMapping reads from each
        // row.
        List<String> selector = new ArrayList<>(8);
        selector.add("id");
        selector.add(entityEntryName() + ".id as entryId");
        // 维度
        if (this.dimensionMatchInfos != null && this.dimensionMatchInfos.size() > 0) {
            for (DimensionMatchInfo dimensionMatchInfo : this.dimensionMatchInfos) {
                selector.add(dimensionMatchInfo.getDimensionKey());
            }
        }
        // 未结算金额
        selector.add(getUnsettleAmtSelector());
        return selector;
    }

    /**
     * settleModel 1 reads the detail entry's balance, any other value the plan entry's; e.g.
     * ap_finapbill with settleModel 2 gives "planentity.unplansettleamt as unsettleamt".
     */
    protected String getUnsettleAmtSelector() {
        switch (entityName) {
            case "ap_finapbill": {
                if (this.settleModel == 1) {
                    return "detailentry.unsettleamt as unsettleamt";
                } else {
                    return "planentity.unplansettleamt as unsettleamt";
                }
            }
            case "ar_finarbill": {
                if (this.settleModel == 1) {
                    return "entry.e_unsettleamt as unsettleamt";
                } else {
                    return "planentity.unplansettleamt as unsettleamt";
                }
            }
            // Receipt and payment bills use e_unsettledamt on their entry regardless of
            // settleModel.
            case "ar_receivedbill":
            case "ap_paidbill":
            case "cas_recbill":
            case "cas_paybill": {
                return "entry.e_unsettledamt as unsettleamt";
            }
            default: {
                return entityEntryName() + ".unsettleamt as unsettleamt";
            }
        }
    }

    // 业务组织过滤
    // 条件过滤
    private QFilter getFilter(String filterCondition, String number) {
        // The base condition is the subclass's organisation field equal to orgId; the user's
        // condition is ANDed onto it.
        QFilter qFilter = new QFilter(orgEntityName(), "=", this.orgId);
        // 条件过滤
        CRCondition formula = SerializationUtils.fromJsonString(filterCondition, CRCondition.class);
        FilterCondition filterCondition1 = formula.getFilterCondition();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition1, true);
        filterBuilder.buildFilter(false);
        qFilter.and(filterBuilder.getQFilter());
        // 收付款单需要过滤分录中支持部分收款或部分付款为false的数据
        if ("cas_paybill".equals(number)) {
            qFilter.and("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE);
        } else if ("cas_recbill".equals(number)) {
            qFilter.and("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE);
        }
        return qFilter;
    }

    private List<String> processMatchFields() {
        List<String> results = new ArrayList<>(matchFields.size());
        for (String matchField : matchFields) {
            // Fields on the entry are loaded without their entry prefix and dot, e.g. with entry
            // name "entry", "entry.e_material" becomes "e_material".
            if (matchField.startsWith(entityEntryName())) {
                results.add(matchField.substring(entityEntryName().length() + 1));
            } else {
                results.add(matchField);
            }
        }
        return results;
    }

    /**
     * 根据数据，以及维度创建维度key
     */
    private Set<String> buildDimensionKeys(Map<String, Object> rowData) {
        List<String> results = new ArrayList<>(8);
        StringBuilder keySb = new StringBuilder(DIMENSION_PREIX);
        // 用户没有添加维度，默认使用前缀作为维度key
        if (this.dimensionMatchInfos == null || this.dimensionMatchInfos.size() == 0) {
            results.add(keySb.toString());
        } else {
            DimensionJoiner dimensionJoiner = new DimensionJoiner();
            for (DimensionMatchInfo dimensionMatchInfo : this.dimensionMatchInfos) {
                String dimensionKey = dimensionMatchInfo.getDimensionKey();
                // Any dimension key naming the partner is read from the "asstactid" column, where
                // the repair methods wrote the normalised partner or master id.
                if (dimensionKey.contains("asstactid")) {
                    dimensionKey = "asstactid";
                }
                String matchMode = dimensionMatchInfo.getMatchMode();
                MatchParam matchParam = dimensionMatchInfo.getMatchParam();
                Object dimensionValue = rowData.get(dimensionKey);
                if (dimensionValue != null) {
                    // The match mode and split sign decide how one raw value becomes one or more
                    // strings for the joiner.
                    DimensionValueResolver.Params params = new DimensionValueResolver.Params(matchMode, matchParam.getSpiltSign());
                    String[] dimensionValues = DimensionValueResolver.loadValues(params, dimensionValue);
                    // Null values and values that resolve to nothing add no component, so such a
                    // row's keys are built from its remaining dimensions only.
                    if (dimensionValues.length > 0) {
                        dimensionJoiner.addDimensionValue(dimensionValues);
                    }
                }
            }
            results.addAll(dimensionJoiner.join());
        }
        // The set removes duplicate keys, so one entry is never listed twice under the same key.
        return new HashSet<>(results);
    }

    @Deprecated
    private boolean isNeedSplit() {
        boolean isSplit = false;
        for (DimensionMatchInfo dimensionMatchInfo : this.dimensionMatchInfos) {
            String matchMode = dimensionMatchInfo.getMatchMode();
            if (MatchStrategyEnum.isNeedSplit(matchMode)) {
                isSplit = true;
            }
        }
        return isSplit;
    }

    /**
     * Field compared with orgId in the base filter.
     */
    protected abstract String orgEntityName();

    /**
     * Base fields loaded for each bill, before profit centres, match fields and extension keys.
     */
    protected abstract List<String> billSelector();

    /**
     * Name of the entry collection; used in selectors, in pruning loaded bills and in stripping
     * match-field prefixes.
     */
    protected abstract String entityEntryName();

    /**
     * 加载利润中心字段并加入selector中
     */
    private void addProfitCenterFields(List<String> selector) {
        // Follows the same entity and settleModel split as getUnsettleAmtSelector: finance bills
        // read the detail entry when settleModel is 1, otherwise the plan entry; other entities
        // add no profit-centre fields.
        switch (entityName) {
            case "ar_finarbill": {
                if (this.settleModel == 1) {
                    selector.add("entry.profitcenter");
                    selector.add("entry.cprofitcenter");
                } else {
                    selector.add("planentity.planprofitcenter");
                    selector.add("planentity.plancprofitcenter");
                }
                break;
            }
            case "ap_finapbill": {
                if (this.settleModel == 1) {
                    selector.add("detailentry.profitcenter");
                    selector.add("detailentry.cprofitcenter");
                } else {
                    selector.add("planentity.planprofitcenter");
                    selector.add("planentity.plancprofitcenter");
                }
                break;
            }
            case "ar_receivedbill":
            case "ap_paidbill":
            case "cas_recbill":
            case "cas_paybill": {
                selector.add("entry.e_profitcenter");
                selector.add("entry.e_cprofitcenter");
                break;
            }
            default: {
                break;
            }
        }
    }
}
