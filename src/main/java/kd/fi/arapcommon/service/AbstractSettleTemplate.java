/*
 * Template of one settle relation's settlement, which the scheme settle services run batch by
 * batch. A subclass (one per relation, in the receivable or payable app) names its relation and
 * turns its main and assisting bills into settle rows; the template builds the settle records
 * from the rows (self, cross-currency or ordinary settlement as the scheme says), gives them the
 * scheme's relation and, when they have none, the scheme's settle date (today when it has none) as
 * settle date, checks them, saves and audits them as AR or AP settle records by the relation, writes
 * the settled amounts back onto the main and assisting bills through each bill type's handle helper
 * and, for finance bills, onto the orders and contracts they came from, in the same transaction (a
 * failed write-back undoes the records), and leaves the saved record ids in the scheme's record
 * pks (an empty list when nothing settled).
 */
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractSettleTemplate {

    protected SettleSchemeVO scheme;

    /**
     * The settle relation (SettleRelationEnum value) this template settles.
     */
    public abstract String getSettleRelation();

    /**
     * Settle rows of the main bills, one per entry left to settle.
     */
    public abstract List<BillSettleVO> getMainListVO(DynamicObject[] mainBills);

    /**
     * Settle rows of the assisting bills, one per entry left to settle.
     */
    public abstract List<BillSettleVO> getAsstListVO(DynamicObject[] asstBills);

    public SettleSchemeVO getScheme() {
        return scheme;
    }

    public void setScheme(SettleSchemeVO scheme) {
        this.scheme = scheme;
        if (scheme.getSettleRelation() == null) {
            scheme.setSettleRelation(getSettleRelation());
        }
    }

    /**
     * Settles the main bills against the assisting bills.
     */
    public void settle(DynamicObject[] mainBills, DynamicObject[] asstBills, SettleSchemeVO scheme, String settleType) {
        setScheme(scheme);
        settleByVO(getMainListVO(mainBills), getAsstListVO(asstBills), scheme, settleType);
    }

    /**
     * Settles the main rows against the assisting rows.
     */
    public void settleByVO(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        setScheme(scheme);
        scheme.setRecordPks(new ArrayList<>(0));
        if (mainList == null || mainList.isEmpty() || asstList == null || asstList.isEmpty()) {
            return;
        }
        List<SettleRecordVO> records;
        if (scheme.isDiffCurrencySettle()) {
            records = CommonSettleServiceHelper.diffCurrencySettle(mainList, asstList, scheme, settleType);
        } else if (scheme.isSettleSelf()) {
            records = CommonSettleServiceHelper.settleSelf(mainList, asstList, scheme, settleType);
        } else {
            records = CommonSettleServiceHelper.settle(mainList, asstList, scheme, settleType);
        }
        if (records.isEmpty()) {
            return;
        }
        Date settleDate = scheme.getSettleDate() != null ? scheme.getSettleDate() : new Date();
        for (SettleRecordVO record : records) {
            record.setSettleRela(scheme.getSettleRelation());
            if (record.getSettleDate() == null) {
                record.setSettleDate(settleDate);
            }
        }
        CommonSettleServiceHelper.checkSettleRecord(records);
        boolean isAr = isAr();
        DynamicObject[] settleRecords = CommonSettleServiceHelper.converVO2Dyn(records, isAr);
        try (TXHandle tx = TX.required("settlewriteback")) {
            try {
                List<Object> recordPks = CommonSettleServiceHelper.saveSettleRecord(settleRecords, isAr);
                writeBack(records, scheme);
                scheme.setRecordPks(new ArrayList<>(recordPks));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Writes the records back: each main bill type's rows by the records of its main bills, each
     * assisting bill type's entries by the record entries of its bills. Bill types without a
     * handle helper are left as they are. The records of finance bills on either side (marked not
     * main on the assisting side) then go to the order/contract write-back.
     */
    protected void writeBack(List<SettleRecordVO> records, SettleSchemeVO scheme) {
        records.stream().collect(Collectors.groupingBy(record -> String.valueOf(record.getBillEntity()))).forEach((entity, mains) -> {
            DynamicObject[] before = loadFinBills(entity, mains.stream().map(SettleRecordVO::getMainBillId));
            switch (entity) {
                case "ap_finapbill": FinApBillHandleHelper.batchDisposeByMainBill(mains, scheme); break;
                case "ar_finarbill": FinArBillHandleHelper.batchDisposeByMainBill(mains, scheme); break;
                case "cas_paybill": case "ap_paidbill": PayBillHandleHelper.batchDisposeByMainBill(mains, scheme); break;
                case "cas_recbill": case "ar_receivedbill": RecBillHandlerHelper.batchDisposeByMainBill(mains, scheme); break;
                default: break;
            }
            writeBackOrderCon(entity, mains, before, scheme);
        });
        records.stream().flatMap(record -> record.getEntrys().stream())
                .collect(Collectors.groupingBy(entry -> String.valueOf(entry.getBillEntity()))).forEach((entity, assts) -> {
            DynamicObject[] before = loadFinBills(entity, assts.stream().map(SettleRecordEntryVO::getBillId));
            switch (entity) {
                case "ap_finapbill": FinApBillHandleHelper.disposeByAsstBill(assts, scheme); break;
                case "ar_finarbill": FinArBillHandleHelper.batchDisposeByAsstBill(assts, scheme); break;
                case "cas_paybill": case "ap_paidbill": PayBillHandleHelper.disposeByAsstBill(assts, scheme); break;
                case "cas_recbill": case "ar_receivedbill": RecBillHandlerHelper.disposeByAsstBill(assts, scheme); break;
                default: break;
            }
            List<SettleRecordVO> asstSide = records.stream().filter(record -> record.getEntrys().stream()
                    .anyMatch(entry -> entity.equals(entry.getBillEntity()))).collect(Collectors.toList());
            asstSide.forEach(record -> record.setMainVo(false));
            writeBackOrderCon(entity, asstSide, before, scheme);
        });
    }

    /**
     * The finance bills (ap_finapbill, ar_finarbill) of the ids, whole; null for other bill types.
     */
    private static DynamicObject[] loadFinBills(String entity, Stream<?> ids) {
        return "ap_finapbill".equals(entity) || "ar_finarbill".equals(entity)
                ? BusinessDataServiceHelper.load(ids.distinct().toArray(), EntityMetadataCache.getDataEntityType(entity)) : null;
    }

    /**
     * Writes the records of a finance bill side back onto the orders and contracts the bills came from, with the
     * bills before and after their own write-back.
     */
    private static void writeBackOrderCon(String entity, List<SettleRecordVO> records, DynamicObject[] before, SettleSchemeVO scheme) {
        if (before != null) {
            Settle4ScmcHelper.newWriteBackPurAndCon(records, loadFinBills(entity, Arrays.stream(before).map(DynamicObject::getPkValue)), scheme, before);
        }
    }

    /**
     * Whether the records are AR settle records; a relation not in SettleRelationEnum counts as AP.
     */
    protected boolean isAr() {
        for (SettleRelationEnum relation : SettleRelationEnum.values()) {
            if (relation.getValue().equals(getSettleRelation())) {
                return !relation.isAp();
            }
        }
        return false;
    }
}
