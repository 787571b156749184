/*
 * Checks the journals of receivables (ar_journal) or payables (ap_journal) against their source
 * bills for some orgs over a date range, one BillCheckEnum bill type of the app at a time, and
 * gives one result per problem: a bill without journal (NoJournal), a further journal of the same
 * bill row (RepetitiveJournals), a journal whose bill is gone (NoSourceBill), a journal dated
 * otherwise than its bill (DateInconsistency) and a bill whose journals add up to another amount
 * (AmtInconsistency). The first four come from CommonjournalSelectService, and so does the bill
 * filter: payment and receipt bills by book date and status D, the others by business date and
 * status C. With counterparties
 * given, bills are limited by the counterparty ids and journals by the master ids, since journals
 * keep the master id; a counterparty type alone limits both by the type. Results found on the
 * journal side name the journal entity as bill type and the journal id as bill number.
 */
package kd.fi.arapcommon.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.journal.enums.BillCheckEnum;
import kd.fi.arapcommon.journal.service.CommonjournalSelectService;
import kd.fi.arapcommon.vo.ErrCheckVo;

public class CheckJournalService {
    private final Set<Long> orgIds;
    private final Date startDate;
    private final Date endDate;
    private final Long[] asstactIds;
    private final Long[] asstactMasterIds;
    private final String asstactType;

    public CheckJournalService(Long[] orgIds, Date startDate, Date endDate, String app, Long[] asstactIds,
            Long[] asstactMasterIds, String asstactType) {
        this.orgIds = new HashSet<>(Arrays.asList(orgIds));
        this.startDate = startDate;
        this.endDate = endDate;
        this.asstactIds = asstactIds;
        this.asstactMasterIds = asstactMasterIds;
        this.asstactType = asstactType;
    }

    public List<JournalCheckResult> check(String app) {
        boolean isAr = "ar".equals(app);
        CommonjournalSelectService selectService = new CommonjournalSelectService(isAr);
        List<JournalCheckResult> results = new ArrayList<>(16);
        for (BillCheckEnum bill : BillCheckEnum.values()) {
            if (bill.isAr() != isAr) {
                continue;
            }
            String key = bill.getValue();
            String journalEntity = bill.getJournalEntity();
            QFilter billFilter = selectService.getFilter(orgIds, startDate, endDate);
            if (bill == BillCheckEnum.PAYBILL || bill == BillCheckEnum.RECBILL) {
                String dateField = selectService.getBillDateFieldForSelect(key);
                billFilter = new QFilter("org", "in", orgIds).and(dateField, ">=", startDate).and(dateField, "<=", endDate)
                        .and(selectService.getBillStatusFilterForSelect(key));
            }
            limitByAsstact(billFilter, bill.getAsstactTypeField(), bill.getAsstactField(), asstactIds);
            for (ErrCheckVo vo : selectService.BatchSelectBills(billFilter, key)) {
                results.add(toResult(vo, "NoJournal", key, vo.getBillno()));
            }
            Set<Long> journalIds = journalsInScope(journalEntity, key);
            for (ErrCheckVo vo : selectService.BatchSelectJournals(orgIds, startDate, endDate, key)) {
                if (journalIds == null || journalIds.contains(vo.getJournalid())) {
                    String errorType = "doublejournal".equals(vo.getCheckitem()) ? "RepetitiveJournals" : "NoSourceBill";
                    results.add(toResult(vo, errorType, journalEntity, String.valueOf(vo.getJournalid())));
                }
            }
            for (ErrCheckVo vo : selectService.BatchSelectBizDateDiffJournals(orgIds, startDate, endDate, key)) {
                if (journalIds == null || journalIds.contains(vo.getJournalid())) {
                    results.add(toResult(vo, "DateInconsistency", key, vo.getBillno()));
                }
            }
            checkAmounts(bill, billFilter, results);
        }
        return results;
    }

    /**
     * Ids of the journals of the bill type in the orgs and dates that match the counterparty
     * condition, or null when there is no counterparty condition.
     */
    private Set<Long> journalsInScope(String journalEntity, String key) {
        if (asstactMasterIds == null && (asstactType == null || asstactType.isEmpty())) {
            return null;
        }
        QFilter filter = new QFilter("org.id", "in", orgIds).and("bizdate", ">=", startDate)
                .and("bizdate", "<=", endDate).and("sourcebilltype", "=", key);
        limitByAsstact(filter, "asstacttype", "asstact", asstactMasterIds);
        Set<Long> ids = new HashSet<>();
        for (DynamicObject journal : QueryServiceHelper.query(journalEntity, "id", new QFilter[] { filter })) {
            ids.add(journal.getLong("id"));
        }
        return ids;
    }

    private void limitByAsstact(QFilter filter, String typeField, String asstactField, Long[] ids) {
        if (asstactType != null && !asstactType.isEmpty()) {
            filter.and(typeField, "=", asstactType);
        }
        if (ids != null) {
            filter.and(asstactField, "in", Arrays.asList(ids));
        }
    }

    /**
     * Compares each bill's amount (entry amounts summed) with the sum of its journals' amount
     * field; bills without any journal are left to the NoJournal check.
     */
    private void checkAmounts(BillCheckEnum bill, QFilter billFilter, List<JournalCheckResult> results) {
        String amountField = bill.getAmountField();
        Map<Long, BigDecimal> billAmts = new LinkedHashMap<>();
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(bill.getValue(), "id,billno," + amountField,
                new QFilter[] { billFilter })) {
            bills.putIfAbsent(row.getLong("id"), row);
            billAmts.merge(row.getLong("id"), amount(row.getBigDecimal(amountField)), BigDecimal::add);
        }
        if (bills.isEmpty()) {
            return;
        }
        String journalAmountField = bill.getJournalAmountField();
        Map<Long, BigDecimal> journalAmts = new LinkedHashMap<>();
        QFilter journalFilter = new QFilter("sourcebilltype", "=", bill.getValue()).and("sourcebillid", "in", bills.keySet());
        for (DynamicObject journal : QueryServiceHelper.query(bill.getJournalEntity(), "sourcebillid," + journalAmountField,
                new QFilter[] { journalFilter })) {
            journalAmts.merge(journal.getLong("sourcebillid"), amount(journal.getBigDecimal(journalAmountField)), BigDecimal::add);
        }
        for (Map.Entry<Long, BigDecimal> billAmt : billAmts.entrySet()) {
            BigDecimal journalAmt = journalAmts.get(billAmt.getKey());
            if (journalAmt != null && journalAmt.compareTo(billAmt.getValue()) != 0) {
                JournalCheckResult result = new JournalCheckResult();
                result.setBillType(bill.getValue());
                result.setBillId(billAmt.getKey());
                result.setBillNo(bills.get(billAmt.getKey()).getString("billno"));
                result.setErrorType("AmtInconsistency");
                result.setBillAmt(billAmt.getValue());
                result.setJournalAmt(journalAmt);
                results.add(result);
            }
        }
    }

    private static BigDecimal amount(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static JournalCheckResult toResult(ErrCheckVo vo, String errorType, String billType, String billNo) {
        JournalCheckResult result = new JournalCheckResult();
        result.setBillType(billType);
        result.setBillNo(billNo);
        result.setBillId(vo.getBillid());
        result.setJournalId(vo.getJournalid());
        result.setErrorType(errorType);
        result.setBillDate(vo.getBilldate());
        result.setJournalBizDate(vo.getJournalbizdate());
        result.setBillAmt(vo.getBillamt());
        result.setJournalAmt(vo.getJournalamt());
        return result;
    }
}
