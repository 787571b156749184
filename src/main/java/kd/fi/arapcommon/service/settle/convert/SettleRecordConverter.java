/*
 * Converts settlement records between value-object form and platform dynamic-object form, in both
 * directions. convertVO2Dyn builds one ar_settlerecord or ap_settlerecord object per
 * SettleRecordVO. It fills the header fields, sets the org from a single batch cache load, and
 * then adds one row to the "entry" collection for each entry VO. In both header and rows,
 * extension fields are copied only when the target has a matching property. convertDyn2VO goes the
 * other way and reads back only a subset of header and entry fields. Both methods are static and
 * share no state apart from the logger.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * @Description 转换结算记录形式
 */
public class SettleRecordConverter {
    private static final Log logger = LogFactory.getLog(SettleRecordConverter.class);

    /**
     * 转换成中间对象
     */
    public static DynamicObject[] convertVO2Dyn(List<SettleRecordVO> resultList, boolean isAr){
        logger.info("SettleRecordConverter convertVO2Dyn start");
        // The output array is sized to the input list and filled by index, so record i of the
        // result always comes from VO i.
        DynamicObject[] resultArr = new DynamicObject[resultList.size()];
        // Resolved lazily from the first new record. The entity name is fixed for the whole call,
        // so every record has the same entry row type and it is looked up only once.
        DynamicObjectType dt = null;
        String settleRecordEntity = isAr ? "ar_settlerecord" : "ap_settlerecord";

        // Org ids are collected into a set so that duplicates across records cause one lookup, and
        // all orgs come from a single loadFromCache call instead of one call per record.
        Set<Long> orgIds = new HashSet<>(2);
        resultList.forEach(p -> orgIds.add(p.getOrgId()));
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(orgIds.toArray(), "bos_org");
        int size = resultList.size();
        for(int i = 0; i<size; i++){
            SettleRecordVO sr = resultList.get(i);
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject(settleRecordEntity);
            if(dt == null){
                // Looks up the "entry" property on the entity's metadata and casts it to
                // EntryProp. Its collection item type is the type that every new entry row below
                // is built with.
                EntryProp prop = (EntryProp)EntityMetadataCache.getDataEntityType(result.getDataEntityType().getName()).findProperty("entry");
                dt= prop.getDynamicCollectionItemPropertyType();
            }
            // Every converted record gets billstatus "B", whatever its VO holds.
            result.set("billstatus", "B");
            // Looks up the org object by the VO's org id in the batch-loaded map. If the id is not
            // in the map, the org field is set to null.
            result.set("org", orgs.get(sr.getOrgId()));
            result.set("creator", sr.getCreatorId());
            result.set("billno", sr.getBillNo());
            result.set("mainbizdate", sr.getBillDate());
            result.set("mainbilltype", sr.getBillType());
            result.set("mainasstacttype", sr.getAsstActType());
            result.set("mainasstactid", sr.getAsstActId());
            result.set("mainasstact", sr.getAsstActName());
            result.set("material", sr.getMaterialId());
            result.set("expenseitem", sr.getExpenseItemId());
            result.set("maincurrency", sr.getCurrencyId());
            result.set("mainpayableamt", sr.getMainPayableAmt());
            result.set("quotation", sr.getQuotation());
            result.set("exchangerate", sr.getExchangeRate());
            result.set("totalsettleamt", sr.getTotalSettleAmt());
            result.set("localtotalsettleamt", sr.getLocalTotalSettleamt());
            result.set("swappl", sr.getSwapPL());
            result.set("settlerelation", sr.getSettleRela());
            result.set("settledate", sr.getSettleDate());
            result.set("settletype", sr.getSettleType());
            result.set("settleseq", sr.getSettleSeq());
            result.set("mainbillid", sr.getMainBillId());
            result.set("mainbillentryid", sr.getMainBillEntryId());
            result.set("corebillid", sr.getCorebillId());
            result.set("corebillentryid", sr.getCorebillEntryId());
            result.set("settlelogentryid", sr.getSettleLogEntryId());
            result.set("planduedate", sr.getPlanDueDate());
            result.set("settleentry", sr.getSettleEntry());
            result.set("billentity", sr.getBillEntity());
            result.set("paypropertytype", sr.getPayPropertyType());
            result.set("paypropertyfield", sr.getPayPropertyField());
            result.set("autosettletype", sr.getAutoSettleType());
            result.set("srcsettlerecordid", sr.getSrcSettleRecordId());
            result.set("profitcenter", sr.getProfitCenterId());
            result.set("cprofitcenter", sr.getCProfitCenterId());
            // Extension fields are applied after the fixed fields. A key that names an existing
            // property is set and can overwrite a value assigned above. A key with no matching
            // property is silently dropped.
            Map<String, Object> mapExtData = sr.getExtFields();
            if(mapExtData != null){
                mapExtData.forEach((k, v) ->{
                    if(EntityMetadataUtils.isExistProperty(result, k)){
                        result.set(k, v);
                    }
                });
            }
            List<SettleRecordEntryVO> srEntrys = sr.getEntrys();
            // Row numbers follow list order and start at 1. Three entry VOs get seq 1, 2 and 3.
            int seq = 1;
            for(SettleRecordEntryVO srEntry : srEntrys){
                DynamicObject resultEntry = new DynamicObject(dt);
                resultEntry.set("seq", seq);
                resultEntry.set("billnum", srEntry.getBillNum());
                resultEntry.set("billdate", srEntry.getBillDate());
                resultEntry.set("billtype", srEntry.getBillType());
                resultEntry.set("currency", srEntry.getCurrencyId());
                resultEntry.set("asstacttype", srEntry.getAsstActType());
                resultEntry.set("asstactid", srEntry.getAsstActId());
                resultEntry.set("asstact", srEntry.getAsstAct());
                resultEntry.set("e_material", srEntry.getMaterialId());
                resultEntry.set("e_expenseitem", srEntry.getExpenseItemId());
                resultEntry.set("payableamt", srEntry.getPayableAmt());
                resultEntry.set("e_quotation", srEntry.getQuotation());
                resultEntry.set("e_exchangerate", srEntry.getExchangeRate());
                resultEntry.set("settleamt", srEntry.getSettleAmt());
                resultEntry.set("localsettleamt", srEntry.getLocalSettleAmt());
                resultEntry.set("e_swappl", srEntry.getSwapPL());
                resultEntry.set("billid", srEntry.getBillId());
                resultEntry.set("billentryid", srEntry.getBillEntryId());
                resultEntry.set("e_planduedate", srEntry.getPlanDueDate());
                resultEntry.set("e_settleentry", srEntry.getSettleEntry());
                resultEntry.set("e_billentity", srEntry.getBillEntity());
                resultEntry.set("e_paypropertytype", srEntry.getPayPropertyType());
                resultEntry.set("e_paypropertyfield", srEntry.getPayPropertyField());
                resultEntry.set("e_profitcenter", srEntry.getProfitCenterId());
                resultEntry.set("e_cprofitcenter", srEntry.getCProfitCenterId());
                Map<String, Object> mapExtDataEntry = srEntry.getExtFields();
                if(mapExtDataEntry != null){
                    mapExtDataEntry.forEach((k, v) -> {
                        // Entry extension keys are stored without the row prefix, so "e_" is added
                        // before the property check. A key "note" is written to "e_note" only if
                        // the row type has that property.
                        String key = "e_" + k;
                        if(EntityMetadataUtils.isExistProperty(resultEntry, key)){
                            resultEntry.set(key, v);
                        }
                    });
                }
                // The row is appended to this record's own entry collection. The finished record
                // is stored at index i once all its rows are added.
                result.getDynamicObjectCollection("entry").add(resultEntry);
                seq++;
            }
            resultArr[i] = result;
        }
        logger.info("SettleRecordConverter convertVO2Dyn end");
        return resultArr;
    }

    /**
     * 反向转换成VO
     */
    public static SettleRecordVO convertDyn2VO(DynamicObject result){
        // The reverse conversion restores only the fields listed below. Org, dates, header
        // currency, counterparty and amounts not read here stay at the VO defaults.
        SettleRecordVO vo = new SettleRecordVO();
        // billentity is read only when the object's type has that property, so objects of a type
        // without it convert without error.
        if(EntityMetadataUtils.isExistProperty(result, "billentity")){
            vo.setBillEntity(result.getString("billentity"));
        }
        // The id is copied only when the property exists and holds a value, so an object without a
        // stored id leaves settleRecordId unset.
        if(result.containsProperty("id") && result.get("id") != null){
            vo.setSettleRecordId(result.getLong("id"));
        }
        vo.setBillType(result.getString("mainbilltype"));
        vo.setMainPayableAmt(result.getBigDecimal("mainpayableamt"));
        vo.setMainBillId(result.getLong("mainbillid"));
        vo.setMainBillEntryId(result.getLong("mainbillentryid"));
        vo.setTotalSettleAmt(result.getBigDecimal("totalsettleamt"));
        vo.setLocalTotalSettleamt(result.getBigDecimal("localtotalsettleamt"));
        vo.setSettleRela(result.getString("settlerelation"));
        vo.setSettleType(result.getString("settletype"));
        vo.setExchangeRate(result.getBigDecimal("exchangerate"));
        vo.setCorebillId(result.getLong("corebillid"));
        vo.setCorebillEntryId(result.getLong("corebillentryid"));
        vo.setSettleEntry(result.getInt("settleentry"));
        vo.setAutoSettleType(result.getString("autosettletype"));
        DynamicObjectCollection dynEntrys = result.getDynamicObjectCollection("entry");
        for(DynamicObject dynEntry : dynEntrys){
            SettleRecordEntryVO entryVO = new SettleRecordEntryVO();
            entryVO.setBillId(dynEntry.getLong("billid"));
            entryVO.setBillEntryId(dynEntry.getLong("billentryid"));
            entryVO.setBillType(dynEntry.getString("billtype"));
            if(EntityMetadataUtils.isExistProperty(dynEntry, "e_billentity")){
                entryVO.setBillEntity(dynEntry.getString("e_billentity"));
            }
            // The currency id is read through the referenced currency object's "id" path rather
            // than from a plain id field.
            entryVO.setCurrencyId(dynEntry.getLong("currency.id"));
            entryVO.setSettleAmt(dynEntry.getBigDecimal("settleamt"));
            entryVO.setLocalSettleAmt(dynEntry.getBigDecimal("localsettleamt"));
            entryVO.setExchangeRate(dynEntry.getBigDecimal("e_exchangerate"));
            // Settle type and auto-settle type on every entry VO are taken from the header, not
            // from the row, so all entries of one record share them.
            entryVO.setSettleType(result.getString("settletype"));
            // The row's settle-entry flag comes from the row's own "e_settleentry", unlike the two
            // header-derived values around it.
            entryVO.setSettleEntry(dynEntry.getInt("e_settleentry"));
            entryVO.setAutoSettleType(result.getString("autosettletype"));
            vo.getEntrys().add(entryVO);
        }
        return vo;
    }
}
