/*
 * Receives settlement records from a counterpart system and replays them locally as entry-level
 * assigned settlements. Batch settings (org, settle type, currency flag, relation, record entity,
 * main and asst entity) come from the first element only. Entries whose srcSettleRecordId already
 * exists on a local settle record are removed in place from the list. For cas_paybill and
 * cas_recbill, counterpart bill/entry ids are then mapped to local ones. Settlement runs in a new
 * transaction, after which srcsettlerecordid is written onto the created records, which is what
 * the next call's duplicate check reads.
 */
package kd.fi.arapcommon.ct.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.ct.helper.CtEntityWhitelistValidator;
import kd.fi.arapcommon.ct.param.CtSettleSyncApiEntryParam;
import kd.fi.arapcommon.ct.param.CtSettleSyncApiParam;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * <p>结算同步api</p>
 *
 */
@ApiController(value = "CtSettleSyncApiController", desc = "结算同步api")
public class CtSettleSyncApiController {
    private static final Log logger = LogFactory.getLog(CtSettleSyncApiController.class);
    @ApiPostMapping(value = "/ctSettleSync", desc = "结算同步")
    public CustomApiResult<@ApiResponseBody SettleResult> ctSettleSync(@ApiParam(value = "settleParamList", required = true) List<CtSettleSyncApiParam> settleParamList) {
        // The list must be non-empty, since every batch setting below reads element 0 and later
        // code also reads its first asst param.
        logger.info("ctSettleSync-settleParamList:" + settleParamList);
        //组织
        long orgId = settleParamList.get(0).getOrgId();
        //结算方式
        String settleType = settleParamList.get(0).getSettleType();
        //是否跨币别结算
        boolean diffCurrencySettle = settleParamList.get(0).isDiffCurrencySettle();
        //结算关系
        String settleRelation = settleParamList.get(0).getSettleRelation();
        // An unrecognised relation yields null, so the call fails with CTSETTLESYNC_001 before any
        // query or settlement runs.
        String settleServiceName = this.getSettleServiceName(settleRelation);
        if (ObjectUtils.isEmpty(settleServiceName)) {
            return CustomApiResult.fail(ApiErrorCode.CTSETTLESYNC_001.getCode(), ApiErrorCode.CTSETTLESYNC_001.getErrorMsg());
        }
        String settlerecordEntity = settleParamList.get(0).getSettlerecordEntity();
        // The record entity name is checked before it is used as the query target in
        // processExistRecord and in the backfill.
        if (!CtEntityWhitelistValidator.validateSettleRecordEntity(settlerecordEntity)) {
            return CustomApiResult.fail(ApiErrorCode.CT_SETTLERECORD_WHITELIST_DENIED.getCode(), ApiErrorCode.CT_SETTLERECORD_WHITELIST_DENIED.getErrorMsg());
        }
        // Mutates settleParamList, so every step after this one sees only entries not yet synced.
        this.processExistRecord(settlerecordEntity, settleParamList);
        // 数据已处理过
        if (ObjectUtils.isEmpty(settleParamList)) {
            CustomApiResult<SettleResult> success = CustomApiResult.success(new SettleResult());
            success.setMessage(ResManager.loadKDString("结算同步接口执行完成。", "CtSettleSyncApiController_0", "fi-arapcommon", new Object[0]));
            return success;
        }
        //查询获取主单entryId
        this.processMainSyncSysBillId(settleParamList);
        //查询获取辅单entryId
        this.processAsstSyncSysBillId(settleParamList);
        logger.info("ctSettleSync-settleParamList-afterprocess:" + settleParamList);

        // BYENTRY makes each detail below address a single bill entry via syncSysBillEntryId.
        AssignSettleParam settleParam = new AssignSettleParam(orgId, settleType, SettleDetailTypeEnum.BYENTRY.getValue());
        settleParam.setDiffCurrencySettle(diffCurrencySettle);
        //主单实体
        settleParam.setMainEntity(settleParamList.get(0).getEntity());
        //辅单实体
        settleParam.setAsstEntity(settleParamList.get(0).getAsstParam().get(0).getEntity());

        // One main detail is built per param, and the asst details of all params are flattened
        // into one list.
        List<SettleDetailParam> mainDetailParamList = new ArrayList<>(settleParamList.size());
        List<SettleDetailParam> asstDetailParamList = new ArrayList<>(settleParamList.size());
        for (CtSettleSyncApiParam settleApiParam : settleParamList) {
            long srcSettleRecordId = settleApiParam.getSrcSettleRecordId();
            SettleDetailParam mainDetailParam = new SettleDetailParam(settleApiParam.getSyncSysBillId(), settleApiParam.getSyncSysBillEntryId(), settleApiParam.getSettleAmt(), true);
            // The same srcSettleRecordId is put on a main detail and on each of its asst details,
            // so the named match service can pair them by this field.
            mainDetailParam.setMatchFieldValue("srcSettleRecordId", srcSettleRecordId);
            //是否精确结算
            mainDetailParam.setAccuRateSettle(true);
            mainDetailParamList.add(mainDetailParam);

            List<CtSettleSyncApiEntryParam> asstParamList = settleApiParam.getAsstParam();
            for (CtSettleSyncApiEntryParam entryParam : asstParamList) {
                SettleDetailParam asstDetailParam = new SettleDetailParam(entryParam.getSyncSysBillId(), entryParam.getSyncSysBillEntryId(), entryParam.getSettleAmt(), true);
                asstDetailParam.setMatchFieldValue("srcSettleRecordId", srcSettleRecordId);
                asstDetailParamList.add(asstDetailParam);
            }
        }
        settleParam.setMainDetailParamList(mainDetailParamList);
        settleParam.setAsstDetailParamList(asstDetailParamList);
        //自定义匹配服务
        settleParam.setMatchServiceClass("kd.fi.arapcommon.ct.service.CtSettleSyncMatchService");

        // Settlement and the srcsettlerecordid backfill run together in one new transaction.
        return ctSettleSync(settleParam, settleServiceName, settleParamList);
    }

    /**
     * Calls assignSettle on the resolved service, then loads the created settle records by their
     * PKs. For each record it finds the param whose syncSysBillEntryId equals the record's
     * mainbillentryid and copies that param's srcSettleRecordId onto it. If two params share a
     * main entry, the first not yet given whose amount is the record's wins (else the first in list
     * order), and a record with no match keeps its srcsettlerecordid. Any exception marks the transaction for rollback and is rethrown, so no
     * settlement survives without its backfilled source id.
     */
    protected CustomApiResult<SettleResult> ctSettleSync(AssignSettleParam settleParam, String settleServiceName, List<CtSettleSyncApiParam> settleParamList){
        try (TXHandle tx = TX.requiresNew("ctSettleSync")) {
            try {
                logger.info("ctSettleSync-settleParam:" + settleParam);
                SettleResult settleResult = ArApServiceAPIFactory.getSettleService(settleServiceName).assignSettle(settleParam);

                List<Object> settleRecordPKs = settleResult.getSettleRecordPKs();

                //回填srcSettleRecordId
                String settlerecordEntity = settleParamList.get(0).getSettlerecordEntity();
                // Example: a param with syncSysBillEntryId 501 and srcSettleRecordId 9 gives
                // srcsettlerecordid 9 to the new record whose mainbillentryid is 501.
                DynamicObject[] settleRecords = BusinessDataServiceHelper.load(settlerecordEntity, "id,mainbillentryid,srcsettlerecordid,totalsettleamt", new QFilter[]{new QFilter("id", "in", settleRecordPKs)});
                List<CtSettleSyncApiParam> unused = new ArrayList<>(settleParamList);
                for(DynamicObject settleRecord : settleRecords){
                    long mainbillentryid = settleRecord.getLong("mainbillentryid");
                    for(CtSettleSyncApiParam settleApiParam : settleParamList){
                        long syncSysBillEntryId = settleApiParam.getSyncSysBillEntryId();
                        if(mainbillentryid == syncSysBillEntryId){
                            // of the params of this entry, the first not yet given whose amount is the record's
                            for (CtSettleSyncApiParam same : unused) {
                                if (same.getSyncSysBillEntryId() == syncSysBillEntryId && same.getSettleAmt().compareTo(settleRecord.getBigDecimal("totalsettleamt")) == 0) {
                                    settleApiParam = same;
                                    break;
                                }
                            }
                            unused.remove(settleApiParam);
                            settleRecord.set("srcsettlerecordid", settleApiParam.getSrcSettleRecordId());
                            break;
                        }
                    }
                }
                SaveServiceHelper.save(settleRecords);

                return CustomApiResult.success(settleResult);
            } catch (Exception e) {
                //出现异常一定要回滚事务
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Queries the record entity for srcsettlerecordid values that match any incoming
     * srcSettleRecordId. Every param whose id was found is then dropped from the list. If no ids
     * were found, the list is left untouched.
     */
    protected void processExistRecord(String settlerecordEntity, List<CtSettleSyncApiParam> settleParamList) {
        Set<Long> srcSettleRecordIdSet = settleParamList.stream().map(settleParam -> settleParam.getSrcSettleRecordId()).collect(Collectors.toSet());
        Set<Long> existSrcIdSet = new HashSet<>(2);
        try (DataSet rows = QueryServiceHelper.queryDataSet("queryBySrcSettleRecordId", settlerecordEntity, "srcsettlerecordid", new QFilter[]{new QFilter("srcsettlerecordid", "in", srcSettleRecordIdSet)}, "", -1)) {
            for (Row row : rows) {
                existSrcIdSet.add(row.getLong("srcsettlerecordid"));
            }
        }
        logger.info("ctSettleSync-processExistRecord:" + existSrcIdSet);

        if (!existSrcIdSet.isEmpty()) {
            // 已处理过的数据从列表移除，防止重复同步
            for(int i = settleParamList.size() - 1; i >= 0; --i) {
                CtSettleSyncApiParam ctSettleSyncApiParam = settleParamList.get(i);
                if (existSrcIdSet.contains(ctSettleSyncApiParam.getSrcSettleRecordId())) {
                    settleParamList.remove(i);
                }
            }
        }
    }

    /**
     * Only for cas_paybill or cas_recbill as the main entity: local bill id and entry id are
     * filled in by matching billId to transbillid and billEntryId to transentryid. For other
     * entities, and for params with no matching row, syncSysBillId and syncSysBillEntryId stay as
     * the caller sent them.
     */
    private void processMainSyncSysBillId(List<CtSettleSyncApiParam> settleParamList) {
        String entity = settleParamList.get(0).getEntity();
        if("cas_paybill".equals(entity) || "cas_recbill".equals(entity)){
            Set<String> billIdList = new HashSet<>(settleParamList.size());
            Set<String> billEntryIdList = new HashSet<>(settleParamList.size());
            for(CtSettleSyncApiParam param : settleParamList){
                // Ids are collected as strings because getCasBill compares them against
                // transbillid read with getString.
                billIdList.add(String.valueOf(param.getBillId()));
                billEntryIdList.add(String.valueOf(param.getBillEntryId()));
            }

            //按对方单据id查询收付款单，回填本系统单据id
            DynamicObjectCollection billColl = getCasBill(settleParamList.get(0).getSettleType(), entity, billIdList, billEntryIdList);
            for(CtSettleSyncApiParam param : settleParamList){
                Optional<DynamicObject> billOption = billColl.stream().filter(bill -> param.getBillId() == bill.getLong("transbillid") && param.getBillEntryId() == bill.getLong("transentryid")).findFirst();
                if(billOption.isPresent()){
                    DynamicObject bill = billOption.get();
                    param.setSyncSysBillId(bill.getLong("id"));
                    param.setSyncSysBillEntryId(bill.getLong("entryid"));
                }
            }
        }
    }

    /**
     * Same lookup as for the main side but for asst entries, which also receive corebilltype. The
     * entity is taken from the first asst param of the first element, so all asst entries are
     * assumed to be of that entity.
     */
    private void processAsstSyncSysBillId(List<CtSettleSyncApiParam> settleParamList) {
        String entity = settleParamList.get(0).getAsstParam().get(0).getEntity();
        if("cas_paybill".equals(entity) || "cas_recbill".equals(entity)){
            Set<String> billIdList = new HashSet<>(settleParamList.size());
            Set<String> billEntryIdList = new HashSet<>(settleParamList.size());
            for(CtSettleSyncApiParam param : settleParamList){
                List<CtSettleSyncApiEntryParam> asstParamList = param.getAsstParam();
                for(CtSettleSyncApiEntryParam entryParam : asstParamList){
                    billIdList.add(String.valueOf(entryParam.getBillId()));
                    billEntryIdList.add(String.valueOf(entryParam.getBillEntryId()));
                }
            }

            //按对方单据id查询收付款单，回填本系统单据id
            DynamicObjectCollection billColl = getCasBill(settleParamList.get(0).getSettleType(), entity, billIdList, billEntryIdList);
            logger.info("processAsstSyncSysBillId-billColl:" + billColl.size());
            for(CtSettleSyncApiParam param : settleParamList){
                List<CtSettleSyncApiEntryParam> asstParamList = param.getAsstParam();
                for(CtSettleSyncApiEntryParam entryParam : asstParamList){
                    Optional<DynamicObject> billOption = billColl.stream().filter(bill -> entryParam.getBillId() == bill.getLong("transbillid") && entryParam.getBillEntryId() == bill.getLong("transentryid")).findFirst();
                    if(billOption.isPresent()){
                        DynamicObject bill = billOption.get();
                        entryParam.setSyncSysBillId(bill.getLong("id"));
                        entryParam.setSyncSysBillEntryId(bill.getLong("entryid"));
                        entryParam.setCoreBilltype(bill.getString("corebilltype"));
                    }
                }
            }
            logger.info("processAsstSyncSysBillId-settleParamList:" + settleParamList);
        }
    }

    /**
     * Queries the local cash bills with retries, then requires each requested counterpart bill id
     * to have at least one returned row in status "D". An empty result throws with the entity's
     * display name. Otherwise the missing ids are listed in the error. Example: requested {100,
     * 200}, rows for 100 in "D" and for 200 in another status gives existBillIds {100}, and the
     * error lists [200].
     */
    protected DynamicObjectCollection getCasBill(String settleType, String entity, Set<String> billIdList, Set<String> billEntryIdList){
        int try_again = 1;
        DynamicObjectCollection billColl = queryCasBill(settleType, entity, billIdList, billEntryIdList, try_again);

        if (ObjectUtils.isEmpty(billColl)) {
            MainEntityType dt = MetadataServiceHelper.getDataEntityType(entity);
            String name = dt.getDisplayName().getLocaleValue();
            throw new KDBizException(ResManager.loadKDString("未查询到对应的“%s”。", "CtSettleSyncApiController_1", "fi-arapcommon", new Object[]{name}));
        }

        Set<String> existBillIds = new HashSet<>(billIdList.size());
        for (DynamicObject bill : billColl) {
            if("D".equals(bill.getString("billstatus"))){
                existBillIds.add(bill.getString("transbillid"));
            }
        }
        // Comparing sizes is enough because existBillIds only holds transbillid values from rows
        // that the query already filtered to billIdList.
        if (billIdList.size() != existBillIds.size()) {
            Set<String> errBillIds = billIdList.stream().filter((srcBillId) -> !existBillIds.contains(srcBillId)).collect(Collectors.toSet());
            MainEntityType dt = MetadataServiceHelper.getDataEntityType(entity);
            String name = dt.getDisplayName().getLocaleValue();
            throw new KDBizException(ResManager.loadKDString("存在同步失败的%1$s，单据ID：%2$s", "CtSettleSyncApiController_2", "fi-arapcommon", new Object[]{name, errBillIds.toString()}));
        }

        return billColl;
    }

    /**
     * Both filters are "in" sets applied independently, so a row can match a bill id from one
     * request and an entry id from another; the callers re-pair them by exact id. statusMatch is
     * true only when every returned row has status "D".
     */
    private DynamicObjectCollection queryCasBill(String settleType, String entity, Set<String> billIdList, Set<String> billEntryIdList, int try_again) {
        DynamicObjectCollection billColl = QueryServiceHelper.query(entity, "id,billstatus,entry.id entryid,entry.e_transbillid transbillid,entry.e_transentryid transentryid,entry.e_corebilltype corebilltype",
                new QFilter[]{new QFilter("entry.e_transbillid", "in", billIdList), new QFilter("entry.e_transentryid", "in", billEntryIdList)});
        Set<String> billStatusSet = new HashSet<>(2);
        for(DynamicObject bill : billColl){
            billStatusSet.add(bill.getString("billstatus"));
        }
        logger.info("queryCasBill-billStatusSet:" + billStatusSet);
        boolean statusMatch = billStatusSet.size() == 1 && billStatusSet.contains("D");

        // Only for settle type "auto": while the result is empty or not all "D", it waits 4 s and
        // queries again. With try_again starting at 1 this means at most 4 retries, 5 queries and
        // about 16 s of waiting. After that the last result is returned for getCasBill to judge.
        if ("auto".equals(settleType) && (ObjectUtils.isEmpty(billColl) || !statusMatch) && try_again <= 4) {
            logger.info("queryCasBill-try_again:" + try_again);
            try {
                logger.info("processAsstSyncSysBillId-queryCasBill-sleep");
                Thread.sleep(4000L);
            } catch (InterruptedException e) {
                // An interrupted sleep is only logged, and the retry still goes ahead.
                logger.info("printStackTrace", e);
            }
            ++try_again;
            return this.queryCasBill(settleType, entity, billIdList, billEntryIdList, try_again);
        } else {
            return billColl;
        }
    }

    /**
     * 结算服务名
     * @param settleRelation 结算关系
     */
    private String getSettleServiceName(String settleRelation){
        // Maps the relation code to a settle service name, returning null for any code not listed.
        // A null relation makes the string switch throw NullPointerException.
        switch (settleRelation){
            case "recsettle" :
                return ServiceNameEnum.ARRECSETTLE.getValue();
            case "arapsettle" :
                return ServiceNameEnum.ARAPSETTLE.getValue();
            case "arself" :
                return ServiceNameEnum.ARSELFSETTLE.getValue();
            case "recpaysettle" :
                return ServiceNameEnum.RECPAYSETTLE.getValue();
            case "recself" :
                return ServiceNameEnum.RECSELFSETTLE.getValue();
            case "appaysettle" :
                return ServiceNameEnum.APPAYSETTLE.getValue();
            case "aparsettle" :
                return ServiceNameEnum.APARSETTLE.getValue();
            case "apself" :
                return ServiceNameEnum.APSELFSETTLE.getValue();
            case "payrecsettle" :
                return ServiceNameEnum.PAYRECSETTLE.getValue();
            case "payself" :
                return ServiceNameEnum.PAYSELFSETTLE.getValue();
            case "baddebtrecovery":
                return ServiceNameEnum.BADDEBTRECOVERY.getValue();
            case "aprecsettle":
                return ServiceNameEnum.APRECSETTLE.getValue();
            case "arpaysettle":
                return ServiceNameEnum.ARPAYSETTLE.getValue();
            default:
                return null;
        }
    }
}
