/*
 * Finds receivable or payable bills and their journal records that do not match, and returns each
 * problem as an ErrCheckVo tagged with a check item. The constructor fixes which journal entity
 * every query uses. BatchSelectBills uses getFilter's filter to find bills with no journal.
 * BatchSelectJournals finds journals that are duplicated or point to a missing bill.
 * BatchSelectBizDateDiffJournals finds journals whose bizdate differs from their bill's date.
 * Large id lists are split into chunks of BATCHQUERYCOUNT so each "in" filter stays bounded, and
 * the results of all chunks are merged into one set.
 */
package kd.fi.arapcommon.journal.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.ErrCheckVo;

/**
 * 流水的校验类，用来查询校验中存在问题的流水并返回
 */
public class CommonjournalSelectService implements IBillSelectJournal {

    /**
     * Chunk size for the id lists passed to "in" filters, in BatchSelectBills and
     * BatchSelectJournals.
     */
    private static final int BATCHQUERYCOUNT = 10000;
    protected boolean isAr;
    /**
     * Entity queried for journal rows, and the sourcebill written by setErrByItem; it is set once
     * in the constructor from isAr.
     */
    protected String journalEntity;

    /**
     * 初始化对象
     *
     * @param isAr 标志是应收还是应付(ar or ap)
     */
    public CommonjournalSelectService(boolean isAr) {
        this.isAr = isAr;
        this.journalEntity = isAr ? "ar_journal" : "ap_journal";
    }

    /**
     * @param orgIds 校验的组织
     * @param beginDate 校验开始日期
     * @param endDate 校验结束日期
     * @return 返回过滤条件
     */
    @Override
    public QFilter getFilter(Set<Long> orgIds, Date beginDate, Date endDate) {
        // The org and bizdate bounds are both inclusive, and only bills whose billstatus equals
        // "C" are kept.
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("bizdate", ">=", beginDate)
                .and("bizdate", "<=", endDate)
                .and("billstatus", "=", "C");
        return filter;
    }

    /**
     * 批量筛选单据，找流水缺失
     *
     * @param filter 过滤条件
     * @param key 查询的单据
     * @return 返回存在问题单据（ErrCheckVo）的Set集合
     */
    @Override
    public Set<ErrCheckVo> BatchSelectBills(QFilter filter, String key) {
        // Only ids are loaded here, sorted by id, so the full bill rows are fetched later one
        // chunk at a time.
        List<Long> idList = new ArrayList<>(100);
        Set<ErrCheckVo> ErrorEntry = new HashSet<>(64);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "CommonjournalSelectService-query", key, "id", new QFilter[] { filter }, "id")) {
            for (Row row : dataSet) {
                idList.add(row.getLong("id"));
                //判断记录数
                if (idList.size() == BATCHQUERYCOUNT) {
                    ErrorEntry.addAll(getNoJournalBills(idList, key));
                    idList.clear();
                }

            }
        }
        // Flushes the last partial chunk; when no bill matched, getNoJournalBills is never called
        // and the set is empty.
        if (!idList.isEmpty()) {
            ErrorEntry.addAll(getNoJournalBills(idList, key));
        }
        return ErrorEntry;
    }

    /**
     * 找到流水总账异常并返回
     *
     * @param orgIds 组织
     * @param beginDate 开始日期
     * @param endDate 结束日期
     * @param key 单据
     * @return 返回ErrCheckVo集合
     */
    @Override
    public Set<ErrCheckVo> BatchSelectJournals(Set<Long> orgIds, Date beginDate, Date endDate,
            String key) {

        // Unlike getFilter, this filter goes through "org.id" and limits journals to those whose
        // sourcebilltype equals the given bill entity key.
        QFilter filter = new QFilter("org.id", "in", orgIds)
                .and("bizdate", ">=", beginDate)
                .and("bizdate", "<=", endDate)
                .and("sourcebilltype", "=", key);
        Set<ErrCheckVo> ErrorEntry = new HashSet<>(64);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("JournalCheckEdit-query", journalEntity,
                "id", new QFilter[] { filter }, "bizdate")) {
            if (!dataSet.isEmpty()) {
                List<Long> idList = new ArrayList<>(16);
                for (Row row : dataSet) {
                    idList.add(row.getLong("id"));
                    // Each full chunk is reloaded with the fields that setRepJournal and
                    // setNoBillJournal read, so duplicates are only found among journals in the same
                    // chunk.
                    if (idList.size() == BATCHQUERYCOUNT) {
                        DynamicObjectCollection journals = QueryServiceHelper.query(journalEntity,
                                "id,billno,sourcebillid,sourcebilltype,sourceentryid",
                                new QFilter[] { new QFilter("id", "in", idList) }, "bizdate");
                        ErrorEntry.addAll(setRepJournal(journals, journalEntity));
                        ErrorEntry.addAll(setNoBillJournal(journals, journalEntity));
                        idList.clear();
                    }
                }
                if (!idList.isEmpty()) {
                    DynamicObjectCollection journals = QueryServiceHelper.query(journalEntity,
                            "id,billno,sourcebillid,sourcebilltype,sourceentryid",
                            new QFilter[] { new QFilter("id", "in", idList) }, "bizdate");
                    ErrorEntry.addAll(setRepJournal(journals, journalEntity));
                    ErrorEntry.addAll(setNoBillJournal(journals, journalEntity));
                }
            }
        }

        return ErrorEntry;
    }

    /**
     * 查找重复总账
     *
     * @param journals 流水总账单据
     * @param journalEntity 流水总账单据标识
     * @return 过滤后的重复流水总账
     */
    public Set<ErrCheckVo> setRepJournal(DynamicObjectCollection journals, String journalEntity) {
        // Keyed by "sourcebillid_sourceentryid"; the first journal seen for a key is kept, and
        // every later journal with that key is reported.
        Map<String, DynamicObject> errorMap = new HashMap<>(8);
        Set<ErrCheckVo> errCheckVoSet = new HashSet<>(16);
        for (DynamicObject journal : journals) {
            Long srcBillId = journal.getLong("sourcebillid");
            Long srcBillEntryId = journal.getLong("sourceentryid");
            String errorBillKey = srcBillId + "_" + srcBillEntryId;
            // Example: three journals with bill 5 and entry 7 share key "5_7", so the first is
            // stored and the other two are returned as "doublejournal".
            if (errorMap.get(errorBillKey) == null) {
                errorMap.put(errorBillKey, journal);
            } else {
                errCheckVoSet.add(setErrByItem(journal, "doublejournal"));
            }
        }
        return errCheckVoSet;
    }

    /**
     * 查找没有对应单据的总账
     *
     * @param journals 流水总账单据
     * @param journalEntity 流水总账单据标识
     * @return 返回异常流水总账（无单据）
     */
    public Set<ErrCheckVo> setNoBillJournal(DynamicObjectCollection journals, String journalEntity) {

        Set<Long> notExistIds = new HashSet<>(10);
        // 按单据类型分类
        Map<String, List<DynamicObject>> recordEntryMap =
                journals.stream().collect(Collectors.groupingBy(bill -> bill.getString("sourcebilltype")));
        for (Map.Entry<String, List<DynamicObject>> groupBill : recordEntryMap.entrySet()) {
            String key = groupBill.getKey(); //单据类型
            List<DynamicObject> groupJournals = groupBill.getValue(); //分类总账
            // 单据类型对应的总账关联单据id
            Set<Long> srcBillIds =
                    groupJournals.stream().map(t -> (t.getLong("sourcebillid"))).collect(Collectors.toSet());

            // 相同类型的单据id集合遍历，根据id去源单据集合中（srcBills）筛选出异常单据
            DynamicObjectCollection srcBills = QueryServiceHelper.query(key, "id",
                    new QFilter[] { new QFilter("id", "in", srcBillIds) });
            //得到单据id集合
            Set<Long> existIds = srcBills.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
            // What is left are the source bill ids that the query did not return.
            srcBillIds.removeAll(existIds);
            notExistIds.addAll(srcBillIds);
        }
        Set<ErrCheckVo> errCheckVoSet = new HashSet<>(16);
        for (DynamicObject journal : journals) {
            Long srcBillId = journal.getLong("sourcebillid");
            Long srcBillEnytyId = journal.getLong("sourceentryid");
            // A journal is reported as "notbilljournal" when its sourcebillid, or its
            // sourceentryid, is among the ids collected above.
            if (notExistIds.contains(srcBillId) || notExistIds.contains(srcBillEnytyId)) {
                errCheckVoSet.add(setErrByItem(journal, "notbilljournal"));
            }
        }

        return errCheckVoSet;
    }

    /**
     * Reloads the given bills to get billno, then queries journals by sourcebillid. Bills that no
     * journal points to are returned as "journalbill" entries. Ids that no longer exist in key
     * drop out at the first query, so they are never reported.
     */
    public Set<ErrCheckVo> getNoJournalBills(List<Long> idList, String key) {
        DynamicObjectCollection finBills = QueryServiceHelper.query(key, "id,billno",
                new QFilter[] { new QFilter("id", "in", idList) });
        //得到单据id集合
        Set<Long> finIds = finBills.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        // 筛选过滤源单据对应的总账，根据仅仅查询的源单id去筛选出流水总账
        DynamicObjectCollection journals = QueryServiceHelper.query(journalEntity, "id,billno,sourcebillid",
                new QFilter[] { new QFilter("sourcebillid", "in", finIds) });
        //得到总账关联的单据id
        Set<Long> journalIds =
                journals.stream().map(t -> (t.getLong("sourcebillid"))).collect(Collectors.toSet());
        // After this, finIds holds only the bills that no journal points to.
        finIds.removeAll(journalIds);
        // 流水缺失的单据
        Set<DynamicObject> warnFinBills =
                finBills.stream().filter(t -> finIds.contains(t.getLong("id"))).collect(Collectors.toSet());
        Set<ErrCheckVo> errCheckVoSet = new HashSet<>(16);
        for (DynamicObject warnBill : warnFinBills) {
            errCheckVoSet.add(setErrVo(warnBill, key));
        }
        return errCheckVoSet;

    }

    /**
     * 设置异常流水并返回ErrCheckVo
     *
     * @param journal 异常流水
     * @param item 检查项
     * @return 返回ErrCheckVo
     */
    protected ErrCheckVo setErrByItem(DynamicObject journal, String item) {
        // Billid comes from the journal's sourcebillid and sourcebill is the instance's
        // journalEntity, so the journalEntity argument of the callers does not reach here.
        ErrCheckVo errVo = new ErrCheckVo();
        errVo.setBillid(journal.getLong("sourcebillid"));
        errVo.setBillno(journal.getString("billno"));
        errVo.setCheckitem(item);
        errVo.setJournalid(journal.getLong("id"));
        errVo.setSourcebill(journalEntity);
        return errVo;
    }

    /**
     * 设置存在异常的单据并返回ErrCheckVo
     *
     * @param warnBill 有异常的单据
     * @param entity 异常单据标识
     * @return 返回ErrCheckVo
     */
    protected ErrCheckVo setErrVo(DynamicObject warnBill, String entity) {
        // No journal id is set, because the problem is a bill that has no journal.
        ErrCheckVo errVo = new ErrCheckVo();
        errVo.setBillid(warnBill.getLong("id"));
        errVo.setBillno(warnBill.getString("billno"));
        errVo.setCheckitem("journalbill");
        errVo.setSourcebill(entity);
        return errVo;
    }

    /**
     * Loads all matching bills in one query, without chunking, and all journals of that bill type
     * in the same org and date range. It groups the journals by sourcebillid and reports every
     * journal whose bizdate differs from its bill's date.
     */
    public Set<ErrCheckVo> BatchSelectBizDateDiffJournals(Set<Long> orgIds, Date beginDate, Date endDate,
            String sourceEntityKey) {
        Set<ErrCheckVo> errorEntry = new HashSet<>(64);

        // The date field and the status value depend on the source entity; the same field drives
        // both the range filter and the comparison.
        String billDateField = getBillDateFieldForSelect(sourceEntityKey);
        QFilter billOrgFilter = new QFilter("org", "in", orgIds);
        QFilter billDateFilter = new QFilter(billDateField, ">=", beginDate)
                .and(billDateField, "<=", endDate);
        QFilter billStatusFilter = getBillStatusFilterForSelect(sourceEntityKey);

        DynamicObjectCollection bills = QueryServiceHelper.query(sourceEntityKey,
                "id,billno," + billDateField,
                new QFilter[]{billOrgFilter, billDateFilter, billStatusFilter});

        // With no bills there is nothing to match, so the journal query is skipped.
        if (bills == null || bills.isEmpty()) {
            return errorEntry;
        }

        // Journals are bounded by their own bizdate, so a journal dated outside the range is not
        // compared even when its bill is inside it.
        QFilter journalOrgFilter = new QFilter("org.id", "in", orgIds);
        QFilter journalDateFilter = new QFilter("bizdate", ">=", beginDate)
                .and("bizdate", "<=", endDate);
        QFilter billTypeFilter = new QFilter("sourcebilltype", "=", sourceEntityKey);

        DynamicObjectCollection journals = QueryServiceHelper.query(journalEntity,
                "id,billno,sourcebillid,bizdate",
                new QFilter[]{journalOrgFilter, journalDateFilter, billTypeFilter},
                "bizdate");

        Map<Long, List<DynamicObject>> billIdToJournals = journals.stream()
                .collect(Collectors.groupingBy(j -> j.getLong("sourcebillid")));

        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            List<DynamicObject> matchedJournals = billIdToJournals.get(billId);
            // Bills without any journal are skipped here; getNoJournalBills is the check that
            // reports those.
            if (matchedJournals == null) {
                continue;
            }

            Date billDate = bill.getDate(billDateField);
            if (billDate == null) {
                continue;
            }

            // The bill date goes through DateUtils.getDataFormat before the exact compareTo, so
            // only the normalized value is compared and stored.
            Date normalizedBillDate = DateUtils.getDataFormat(billDate, true);

            for (DynamicObject journal : matchedJournals) {
                Date journalBizDate = journal.getDate("bizdate");
                // A journal with a null bizdate is never reported.
                if (journalBizDate != null && normalizedBillDate.compareTo(journalBizDate) != 0) {
                    ErrCheckVo errVo = new ErrCheckVo();
                    errVo.setBillid(billId);
                    errVo.setBillno(bill.getString("billno"));
                    errVo.setJournalid(journal.getLong("id"));
                    errVo.setSourcebill(sourceEntityKey);
                    errVo.setCheckitem("dateinconsistency");
                    errVo.setBilldate(DateUtils.formatString(normalizedBillDate, "yyyy-MM-dd"));
                    errVo.setJournalbizdate(DateUtils.formatString(journalBizDate, "yyyy-MM-dd"));
                    errorEntry.add(errVo);
                }
            }
        }

        return errorEntry;
    }

    /**
     * cas_paybill and cas_recbill use bookdate, the two exchange-adjust bills use bizdate, and
     * every other key also falls back to bookdate.
     */
    public String getBillDateFieldForSelect(String sourceEntityKey) {
        if ("cas_paybill".equals(sourceEntityKey) || "cas_recbill".equals(sourceEntityKey)) {
            return "bookdate";
        } else if ("ap_adjexchbill".equals(sourceEntityKey) || "ar_adjustexchbill".equals(sourceEntityKey)) {
            return "bizdate";
        } else {
            return "bookdate";
        }
    }

    /**
     * cas_paybill and cas_recbill require billstatus "D"; every other key, the exchange-adjust
     * bills included, requires "C".
     */
    public QFilter getBillStatusFilterForSelect(String sourceEntityKey) {
        if ("cas_paybill".equals(sourceEntityKey) || "cas_recbill".equals(sourceEntityKey)) {
            return new QFilter("billstatus", "=", "D");
        } else if ("ap_adjexchbill".equals(sourceEntityKey) || "ar_adjustexchbill".equals(sourceEntityKey)) {
            return new QFilter("billstatus", "=", "C");
        } else {
            return new QFilter("billstatus", "=", "C");
        }
    }
}
