/*
 * Compares settlement amounts of local auto-settlement records with those another tenant holds,
 * both for main bill totals and for the associated bills on each entry. It replaces the base
 * class's id-based batch step. Each batch is read with extra entry-level fields and sent as a JSON
 * query with a date range taken from the DataCheckTaskParam set beforehand. Local and returned
 * rows are then folded into amount sums per bill number, and any number whose sums differ or are
 * absent remotely gets one message under the local main bill id.
 */
package kd.fi.arapcommon.ct.service.check;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.check.param.DataCheckTaskParam;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.DataECCheckParam;
import kd.fi.arapcommon.ct.vo.check.CtGetSettleRecordParam;
import kd.fi.arapcommon.ct.vo.check.CtGetSettleRecordResult;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 跨租户数据校验（自动结算记录）校验服务类
 */
public class CtAutoSettleRecordRCCheckService extends AbstractCtDataECCheckService {

    private static Log logger = LogFactory.getLog(CtAutoSettleRecordRCCheckService.class);
    /**
     * Must be set through setDataCheckParam before check runs; doCheck reads its begin and end
     * dates without a null test.
     */
    private DataCheckTaskParam dataCheckParam;

    public void setDataCheckParam(DataCheckTaskParam dataCheckParam) {
        this.dataCheckParam = dataCheckParam;
    }

    @Override
    protected void doCheck(List<Long> batchIds, DataECCheckParam param, Map<Long, String> checkMap) {
        String entityName = param.getBillEntity();
        Map<String, Object> queryParam = new HashMap<>(4);
        Set<String> billNoSet = new HashSet<>();
        List<Map<String, Object>> settleRecordList = new ArrayList<>();
        //主单据id及关联单据id
        Map<String, Long> mainBillIdMap = new HashMap<>();
        Map<String, Long> asstBillIdMap = new HashMap<>();
        // The query joins the entry, so one row arrives per entry and the main-level totals repeat
        // on every row of a bill; try-with-resources closes the DataSet.
        try (DataSet billDataSet = getBillDataSet(batchIds, entityName)) {
            while (billDataSet.hasNext()) {
                Row row = billDataSet.next();
                Map<String, Object> billInfo = new HashMap<>();
                String billNo = row.getString("billno");
                billInfo.put("billno", billNo);
                billInfo.put("id", row.getLong("id"));
                billInfo.put("totalsettleamt", row.getBigDecimal("totalsettleamt"));
                billInfo.put("localtotalsettleamt", row.getBigDecimal("localtotalsettleamt"));
                billInfo.put("entryId", row.getString("entryId"));
                billInfo.put("asstBillNum", row.getString("asstBillNum"));
                billInfo.put("asstSettleAmt", row.getBigDecimal("asstSettleAmt"));
                billInfo.put("asstSettleAmtLocal", row.getBigDecimal("asstSettleAmtLocal"));
                mainBillIdMap.put(row.getString("billno"), row.getLong("id"));
                asstBillIdMap.put(row.getString("asstBillNum"), row.getLong("id"));
                billNoSet.add(billNo);
                settleRecordList.add(billInfo);
            }
        }
        CtGetSettleRecordParam selectParam = new CtGetSettleRecordParam();
        selectParam.setMainBillNo(billNoSet);
        selectParam.setEntityName(entityName);
        // Dates are sent as yyyy-MM-dd text, so the remote query works on whole days.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        selectParam.setBeginDate(sdf.format(dataCheckParam.getBeginDate()));
        selectParam.setEndDate(sdf.format(dataCheckParam.getEndDate()));
        // The parameter object travels as a JSON string under "selectParam" rather than as a
        // nested map.
        queryParam.put("selectParam", JsonUtils.objToJson(selectParam));
        logger.info("doCheck-id-param:" + queryParam);
        CtsyTenant tenant = new CtsyTenant();
        tenant.setAccountId(param.getAccountId());
        tenant.setTenantId(param.getTenantId());
        Map<String, Object> result = ( Map<String, Object>) CtBotpHelper.doPostWebApi(tenant, getQueryApiUrl(), queryParam);
        CtGetSettleRecordResult settleRecordResult = new CtGetSettleRecordResult();
        // The response "data" is turned into text and parsed as a list of row maps with the same
        // field names as the local rows.
        settleRecordResult.setRowsList(JSONObject.parseObject(result.get("data").toString(), new TypeReference<List<Map<String, Object>>>() {
        }));

        //本地主单据结算金额
        Map<String, Map<String, BigDecimal>> mainAmtMap = getCTSettleAmtMap(settleRecordList, Arrays.asList("totalsettleamt", "localtotalsettleamt"), true);
        //本地关联单据结算金额
        Map<String, Map<String, BigDecimal>> asstAmtMap = getCTSettleAmtMap(settleRecordList, Arrays.asList("asstSettleAmt", "asstSettleAmtLocal"), false);
        //CT主单据结算金额
        Map<String, Map<String, BigDecimal>> ctMainAmtMap = getCTSettleAmtMap(settleRecordResult.getRowsList(), Arrays.asList("totalsettleamt", "localtotalsettleamt"), true);
        //CT关联单据结算金额
        Map<String, Map<String, BigDecimal>> ctAsstAmtMap = getCTSettleAmtMap(settleRecordResult.getRowsList(), Arrays.asList("asstSettleAmt", "asstSettleAmtLocal"), false);

        //比较差异
        doCompare(checkMap, param,mainBillIdMap, mainAmtMap, ctMainAmtMap);
        doCompare(checkMap, param,asstBillIdMap, asstAmtMap, ctAsstAmtMap);
    }

    private void doCompare(Map<Long, String> checkMap, DataECCheckParam param, Map<String , Long> billIdMap, Map<String, Map<String, BigDecimal>> billMap, Map<String, Map<String, BigDecimal>> ctBillMap) {
        // Only numbers present locally are walked; a number found only in the remote rows is never
        // reported.
        for (Map.Entry<String, Map<String, BigDecimal>> amtMap : billMap.entrySet()) {
            String billNo = amtMap.getKey();
            Map<String, BigDecimal> settleAmtMap = amtMap.getValue();
            Map<String, BigDecimal> ctSettleAmtMap = ctBillMap.get(billNo);
            for (Map.Entry<String, BigDecimal> fieldMap : settleAmtMap.entrySet()) {
                // A missing remote entry or the first differing field records a message and
                // breaks, so each bill number yields at most one message.
                if (ctSettleAmtMap == null || fieldMap.getValue().compareTo(ctSettleAmtMap.get(fieldMap.getKey())) != 0) {
                    String msg = checkMap.get(billIdMap.get(billNo));
                    String addMsg = String.format(ResManager.loadKDString("结算记录（单据编号：%1$s）的“结算金额，结算金额本位币”与租户“%2$s”的“结算金额，结算金额本位币”不一致，请检查。", "CtSettleRecordECCheckService_3", "fi-arapcommon"), billNo, param.getTenantId());
                    if (ObjectUtils.isEmpty(msg)) {
                        checkMap.put(billIdMap.get(billNo), addMsg);
                    }
                    break;
                }
            }
        }
    }

    /**
     * 获取金额信息字典：<单据编号,<金额字段名, 总金额>>
     * @param rowsList 单据信息
     * @param amtFieldNameList 金额字段名
     * @param isMain 是否为主单据金额
     * @return 金额信息字典
     */
    private Map<String, Map<String, BigDecimal>> getCTSettleAmtMap(List<Map<String, Object>> rowsList, List<String> amtFieldNameList, boolean isMain){
        //金额信息：<单据编号,<金额字段名, 总金额>>
        Map<String, Map<String, BigDecimal>> settleAmtMap = new HashMap<>();
        if (ObjectUtils.isEmpty(rowsList)){
            return settleAmtMap;
        }
        //主单据id集合，根据单据id判重
        Set<Long> billIdSet = new HashSet<>(rowsList.size() *4 /3 +1);
        for(Map<String, Object> stringObjectMap: rowsList){
            Long id = Long.parseLong (stringObjectMap.get("id").toString());
            //主单据，已处理的重复单据，不参与计算
            if(isMain && billIdSet.contains(id)){
                continue;
            }
            String billNo = isMain?stringObjectMap.get("billno").toString():stringObjectMap.get("asstBillNum").toString();
            if(settleAmtMap.get(billNo)==null){
                settleAmtMap.put(billNo,new HashMap<>());
            }
            Map<String, BigDecimal> amtMap = settleAmtMap.get(billNo);
            for(String field:amtFieldNameList){
                if(amtMap.get(field) == null){
                    amtMap.put(field, BigDecimal.ZERO);
                }
                // Values go through toString into a new BigDecimal, which accepts both local
                // BigDecimal values and the numbers or strings parsed from the remote JSON.
                amtMap.put(field,amtMap.get(field).add(new BigDecimal(stringObjectMap.get(field).toString())));
            }
            billIdSet.add(id);
        }
        return settleAmtMap;
    }

    @Override
    protected String getQueryApiUrl() {
        // Fixed endpoint that returns the remote auto-settlement records.
        return ApiUrlEnum.AUTOSETTLERECORDGETLIST.getValue();
    }

    @Override
    protected String compareBill(Row bill, Map<String, Object> billJsonObject, DataECCheckParam param, MainEntityType dt) {
        return null;
    }

    @Override
    protected String compareBill(DynamicObject bill, Map<String, Object> billJsonObject, String tenantId) {
        return null;
    }

    @Override
    protected List<String> getSelector(){
        // Extends the base id, billno and billstatus fields with the main totals and the entry
        // fields, aliased to the names doCheck reads from each row.
        List<String> selector = super.getSelector();
        selector.add("totalsettleamt");
        selector.add("localtotalsettleamt");
        selector.add("entry.id entryId");
        selector.add("entry.billnum asstBillNum");
        selector.add("entry.settleamt asstSettleAmt");
        selector.add("entry.localsettleamt asstSettleAmtLocal");
        return selector;
    }
}
