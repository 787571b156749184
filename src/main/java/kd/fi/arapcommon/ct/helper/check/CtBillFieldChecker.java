/*
 * Compares amount fields of the current tenant's bill entries with the same entries in another
 * tenant and collects the differences. check queries the current tenant with a subclass filter and
 * walks the rows in batches of 2000. For each batch a subclass-built invoker calls the field-check
 * API, and compare matches its result row by row. Each checked field is compared as a decimal, and
 * mismatches become CtFieldCheckerErrorRow objects in errorRows, re-sorted after every batch.
 * Subclasses supply the filter, invoker, matching rule and message, and may replace checkedFields
 * after the super constructor.
 */
package kd.fi.arapcommon.ct.helper.check;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.ct.helper.CtApiInvoker;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.vo.check.CtBillFieldCheckApiResultRow;
import kd.fi.arapcommon.ct.vo.check.CtBillFieldCheckEntity;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.util.DataSetUtils;
import kd.fi.arapcommon.util.JsonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据字段检查
 * 检查当前租户是否和外部租户单据字段一致
 */
public abstract class CtBillFieldChecker {
    private static Log logger = LogFactory.getLog(CtBillFieldChecker.class);

    protected String entityNumber;
    protected BillModel billModel;
    /**
     * Taken from the bill model's ENTRY; it prefixes every entry-level query column and the
     * entry-id filter.
     */
    protected String entryField;
    // 校验的字段名
    protected final Map<String, String> checkedFields = new LinkedHashMap<>();

    // 检查失败记录
    protected List<CtFieldCheckerErrorRow> errorRows = new ArrayList<>();

    /**
     * Sets billModel and entryField before setCheckedFields reads them; since this runs ahead of
     * any subclass constructor body, a subclass can change the checked fields only after calling
     * super.
     */
    public CtBillFieldChecker(String entityNumber) {
        this.entityNumber = entityNumber;
        billModel = BillModelFactory.getModel(entityNumber);
        entryField = billModel.ENTRY;

        setCheckedFields();
    }

    /**
     * Default adds nothing; subclass columns come first in the query, and any that repeat a fixed
     * field collapse in the set.
     */
    protected Set<String> getExtraFields() {
        return new HashSet<>();
    }

    /**
     * invoke is later handed compare, so the invoker must supply the rows to check and an API
     * result map holding a data array.
     */
    protected abstract CtApiInvoker getInvoker(ApiUrlEnum url, DynamicObjectCollection batchRows);

    /**
     * 比较前准备数据进行比较
     *
     * @param billRows 当前租户查询到的的DynamicObject列表
     * @param apiResult api返回的字典对象
     */
    protected void compare(List<DynamicObject> billRows, Map apiResult) {
        // API返回结果转为数据行
        List<CtBillFieldCheckApiResultRow> apiRows = getResultRows(apiResult);
        // Every current-tenant row is searched against all API rows, so the cost per batch grows
        // with rows times results; mismatches go straight into errorRows.
        billRows.stream().forEach(e -> checkFields(apiRows, e, err -> errorRows.add(err)));
    }

    /**
     * 比较字段，不一致加入到错误记录中
     *
     * @param apiRows           外部租户API结果行
     * @param curTenatntRow     当前租户DynamicObject行
     * @param compareErrorRows  比较错误行，需执行后续动作进行处理
     */
    private void checkFields(List<CtBillFieldCheckApiResultRow> apiRows,
                             DynamicObject curTenatntRow,
                             Consumer<CtFieldCheckerErrorRow> compareErrorRows) {
        // 获取外部租户API中与当前租户行匹配的数据行
        Optional<CtBillFieldCheckApiResultRow> optional = apiRows.stream()
                .filter(apiRow -> matchedApiRow(apiRow, curTenatntRow))
                .findAny();
        // 只对能获取数据的行进行比较，获取不到的跳过
        optional.ifPresent(apiRow -> {
            // Names of unequal fields are joined with a slash in checkedFields order, e.g.
            // differing settled and unsettled amounts give their two display names separated by a
            // slash; an empty string means all fields matched and no error row is made.
            String errorFieldNames = checkedFields.entrySet().stream()
                    .filter(entry -> !compareFieldValue(curTenatntRow, apiRow, entry.getKey()))
                    .map(entry -> entry.getValue())
                    .collect(Collectors.joining("/"));
            if (StringUtils.isNotEmpty(errorFieldNames)) {
                CtFieldCheckerErrorRow errorRow = new CtFieldCheckerErrorRow();
                errorRow.setEntrySeq(curTenatntRow.getInt("entry_seq"));
                errorRow.setErrorFieldNames(errorFieldNames);
                errorRow.setCurrentTenantBillId(curTenatntRow.getLong("id"));
                errorRow.setCurrentTenantEntryId(curTenatntRow.getLong("entry_id"));
                errorRow.setBillno(curTenatntRow.getString("billno"));
                errorRow.setErrorMessage(getErrorMessage(curTenatntRow, errorFieldNames));
                errorRow.setCurrentTenantBillRow(curTenatntRow);
                compareErrorRows.accept(errorRow);
            }
        });
    }

    /**
     * 判断外部租户API返回的数据行是否与当前租户单据分录行匹配
     *
     * @param apiRow          外部租户返回的单笔单据分录数据行
     * @param currentBillRow  当前租户单据分录行
     * @return                是否匹配
     */
    protected abstract boolean matchedApiRow(CtBillFieldCheckApiResultRow apiRow,
                                             DynamicObject currentBillRow);

    /**
     * 生成错误信息
     *
     * @param curRow              当前租户单据DynamicObject行
     * @param errorFieldName      不相等的字段名
     * @return                    错误信息
     */
    protected abstract String getErrorMessage(DynamicObject curRow, String errorFieldName);

    /**
     * Runs one full pass and returns the live errorRows list; nothing in this class empties it, so
     * calling check again on the same object appends a second set of rows.
     */
    public final List<CtFieldCheckerErrorRow> check() {
        searchBillsOfCurrentTenant(2000);
        return errorRows;
    }

    /**
     * 检索当前租户不一致的单据分录，并且进行处理
     *
     * @param batchSize 单次检索的数量
     */
    private void searchBillsOfCurrentTenant(int batchSize) {
        logger.info("searchBillsOfCurrentTenant start.");
        Set<String> queryFields = getQueryFields();
        QFilter filter = getQueryFilterOfCurrentTenant();
        // The DataSet is consumed in batches by DataSetUtils.iterateByBatch, and each batch
        // reaches handleCurrentTenantSearchResult.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "searchBillsOfCurrentTenant",
                entityNumber,
                queryFields.stream().collect(Collectors.joining(",")),
                filter.toArray(),
                null);

        DataSetUtils.iterateByBatch(dataSet, batchSize, this::handleCurrentTenantSearchResult);
        logger.info("searchBillsOfCurrentTenant end.");
    }

    /**
     * 当前租户查询出的单据数据处理
     *
     * @param billRows 当前租户数据行
     */
    protected void handleCurrentTenantSearchResult(DynamicObjectCollection billRows) {
        // Called once per batch of at most 2000 rows with a fresh invoker; afterwards all error
        // rows so far are re-sorted by bill number, then entry sequence, so the final list is
        // ordered across batches.
        logger.info("ct_field_Check start.bill:{},size:{}", entityNumber, billRows.size());
        // 调用接口校验字段
        CtApiInvoker invoker = getInvoker(ApiUrlEnum.CT_BILL_FIELD_CHECK, billRows);

        // 比较前准备数据进行比较
        invoker.invoke(this::compare);
        logger.info("ct_field_Check end.");
        // 错误行排序
        errorRows.sort(Comparator.comparing(CtFieldCheckerErrorRow::getBillno)
                .thenComparing(CtFieldCheckerErrorRow::getEntrySeq));
    }

    /**
     * 当前租户查询过滤器
     *
     * @return 过滤规则
     */
    protected abstract QFilter getQueryFilterOfCurrentTenant();

    /**
     * 获取查询字段
     *
     * @return 查询字段
     */
    private Set<String> getQueryFields() {
        // Insertion order puts extras first, then id, bill number, billsrctype and the aliased
        // entry id and sequence. Checked fields are aliased to their own keys, e.g. entryField
        // entry and key e_settledamt give entry.e_settledamt as e_settledamt, the name
        // compareFieldValue reads.
        Set<String> fields = new LinkedHashSet<>();
        fields.addAll(getExtraFields());
        fields.add("id");
        fields.add(billModel.HEAD_BILLNO);
        fields.add("billsrctype");
        fields.add(entryField + ".id as entry_id");
        fields.add(entryField + ".seq as entry_seq");
        fields.addAll(checkedFields.keySet().stream()
                .map(e -> entryField + "." + e + " as " + e)
                .collect(Collectors.toSet()));

        return fields;
    }

    /**
     * The default fields are the bill model's settled, locked, unsettled and unlocked entry
     * amounts; keys become query columns and API required fields, and values become the display
     * names in messages.
     */
    private void setCheckedFields() {
        checkedFields.put(billModel.E_SETTLEDAMT, ResManager.loadKDString("已结算金额", "CT_CHECK_FIELD_NAME_settledamt", "fi-arapcommon", new Object[0]));
        checkedFields.put(billModel.E_LOCKEDAMT, ResManager.loadKDString("已锁定金额", "CT_CHECK_FIELD_NAME_lockedamt", "fi-arapcommon", new Object[0]));
        checkedFields.put(billModel.E_UNSETTLEAMT, ResManager.loadKDString("未结算金额", "CT_CHECK_FIELD_NAME_unsettleamt", "fi-arapcommon", new Object[0]));
        checkedFields.put(billModel.E_UNLOCKAMT, ResManager.loadKDString("未锁定金额", "CT_CHECK_FIELD_NAME_unlockamt", "fi-arapcommon", new Object[0]));
    }

    /**
     * Expects the data entry of the result map to be a fastjson JSONArray; each element is
     * re-serialised and parsed into a result row whose field map must hold BigDecimal values for
     * the checked keys.
     */
    private static List<CtBillFieldCheckApiResultRow> getResultRows(Map apiResult) {
        JSONArray jsonArray = (JSONArray) apiResult.get("data");
        List<CtBillFieldCheckApiResultRow> results = jsonArray.stream()
                .map(e -> {
                    String json = JsonUtils.objToJson(e);
                    CtBillFieldCheckApiResultRow row = JsonUtils.jsonToObj(json, CtBillFieldCheckApiResultRow.class);

                    return row;
                })
                .collect(Collectors.toList());

        return results;
    }

    /**
     * Request description for subclasses: entity, entry field, the checked field keys as required
     * fields, and the entry ids to look up.
     */
    protected CtBillFieldCheckEntity getCtBillFieldCheckEntity(List<Long> entryIds) {
        CtBillFieldCheckEntity entity = new CtBillFieldCheckEntity();
        entity.setEntity(entityNumber);
        entity.setEntryFieldName(entryField);
        entity.setRequiredFields(checkedFields.keySet());
        entity.setEntryIds(entryIds);

        return entity;
    }

    /**
     * Values are compared with compareTo, so scale is ignored and 100.00 matches 100. A missing
     * value on either side counts as zero, so null against 0 matches while null against 5 does
     * not; both values must be BigDecimal or the casts fail.
     */
    protected boolean compareFieldValue(DynamicObject currentBillRow,
                                        CtBillFieldCheckApiResultRow apiRow,
                                        String fieldName) {
        BigDecimal apiFieldValue = (BigDecimal) apiRow.getFieldMap().get(fieldName);
        BigDecimal currentValue = (BigDecimal) currentBillRow.get(fieldName);

        // 防空处理
        apiFieldValue = (apiFieldValue == null) ? BigDecimal.ZERO : apiFieldValue;
        currentValue = (currentValue == null) ? BigDecimal.ZERO : currentValue;

        boolean isSame = apiFieldValue.compareTo(currentValue) == 0;

        if (!isSame) {
            logger.warn("CheckFields not same.billtype is {},billnumber is {},fieldName is {},apiFieldValue is {},currentTenantValue is {},apiEntryId is {},currentTenantBillEntryId is {}",
                    entityNumber, currentBillRow.get(billModel.HEAD_BILLNO), fieldName,
                    apiFieldValue.stripTrailingZeros().toPlainString(),
                    currentValue.stripTrailingZeros().toPlainString(),
                    apiRow.getEntryId(), currentBillRow.get("entry_id"));
        }

        return isSame;
    }
}
