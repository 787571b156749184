/*
 * Builds, saves and removes the journals (ap_journal, ar_journal) of source bills. getConverter
 * picks the converter of a bill type: settlement records have their own; the BillCheckEnum bill
 * types get one that writes the bill's org, book date, counterparty (its master id), currencies,
 * source and amount on a journal of the bill's ledger, then the further fields configured for the
 * bill and journal in BaseDataHelper's mapping. Other types give no journals and are refused.
 */
package kd.fi.arapcommon.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.journal.convert.BasedataBatchReader;
import kd.fi.arapcommon.journal.convert.JournalConverter;
import kd.fi.arapcommon.journal.convert.SettleRecordPushJournalConverter;
import kd.fi.arapcommon.journal.enums.BillCheckEnum;

/**
 * Turns source bills into new ap_journal/ar_journal rows and saves them, or deletes the rows a
 * bill gave, keyed by sourcebilltype and sourcebillid. pushAndSaveJournals sorts the bills by
 * entity name and asks getConverter for each type's converter. It then re-sorts the output by each
 * journal's own entity, so each journal entity gets a single save. BillJournalConverter first
 * registers every counterparty with a BasedataBatchReader, so each counterparty type is queried
 * once, and then builds the journals row by row.
 */
public class JournalService {

    private static final String[] JOURNAL_ENTITIES = { "ap_journal", "ar_journal" };

    public JournalConverter getConverter(String sourceEntityKey) {
        // Settlement records are matched before BillCheckEnum, so they never reach the refusal
        // below.
        if ("ap_settlerecord".equals(sourceEntityKey) || "ar_settlerecord".equals(sourceEntityKey)) {
            return new SettleRecordPushJournalConverter();
        }
        BillCheckEnum bill = BillCheckEnum.of(sourceEntityKey);
        if (bill == null) {
            // BillCheckEnum.of also gives null for a null key, so a null entity key is refused
            // here too.
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s不生成流水。", "JournalService_0",
                    "fi-arapcommon", new Object[0]), sourceEntityKey));
        }
        return new BillJournalConverter(bill);
    }

    /**
     * Deletes the journals of both ledgers that come from the given bills of the type.
     */
    public void deleteJournals(String sourceEntityKey, Long[] sourceBillIds) {
        // These are the fields BillJournalConverter writes as sourcebilltype and sourcebillid, so
        // deleting before a push rebuilds a bill's journals without duplicates.
        QFilter filter = new QFilter("sourcebilltype", "=", sourceEntityKey).and("sourcebillid", "in",
                Arrays.asList(sourceBillIds));
        // Both ledgers are searched because the filter does not name which ledger the type writes
        // to.
        for (String journalEntity : JOURNAL_ENTITIES) {
            DeleteServiceHelper.delete(journalEntity, new QFilter[] { filter });
        }
    }

    /**
     * Converts the bills, grouped by their type, and saves the journals, one save per journal
     * entity.
     */
    public void pushAndSaveJournals(DynamicObject[] bills) {
        // LinkedHashMap keeps the bill types in first-seen order, so conversion runs in that
        // order.
        Map<String, List<DynamicObject>> billsByType = new LinkedHashMap<>(4);
        for (DynamicObject bill : bills) {
            billsByType.computeIfAbsent(bill.getDataEntityType().getName(), k -> new ArrayList<>()).add(bill);
        }
        Map<String, List<DynamicObject>> journalsByType = new LinkedHashMap<>(2);
        for (Map.Entry<String, List<DynamicObject>> group : billsByType.entrySet()) {
            // Every group is converted before anything is saved, so a bill type without a
            // converter throws and nothing in the batch is saved.
            for (DynamicObject journal : getConverter(group.getKey()).convert(group.getValue().toArray(new DynamicObject[0]))) {
                journalsByType.computeIfAbsent(journal.getDataEntityType().getName(), k -> new ArrayList<>()).add(journal);
            }
        }
        for (List<DynamicObject> journals : journalsByType.values()) {
            SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
        }
    }

    private static class BillJournalConverter implements JournalConverter {
        private final BillCheckEnum bill;

        BillJournalConverter(BillCheckEnum bill) {
            this.bill = bill;
        }

        @Override
        public List<DynamicObject> convert(DynamicObject[] sourceBills) {
            BasedataBatchReader reader = new BasedataBatchReader();
            // Register all counterparties first, so the first read below loads the whole type in
            // one query instead of one per bill.
            for (DynamicObject sourceBill : sourceBills) {
                reader.addParam(sourceBill.getString(bill.getAsstactTypeField()), sourceBill.get(bill.getAsstactField()));
            }
            String journalType = bill.getJournalEntity();
            // Keys are journal fields and values are bill fields; they are applied after the fixed
            // fields, so a mapping can overwrite them.
            Map<String, String> propertyMap = BaseDataHelper.getMapperProperties(bill.getValue(), journalType);
            List<DynamicObject> journals = new ArrayList<>(sourceBills.length);
            for (DynamicObject sourceBill : sourceBills) {
                DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(journalType);
                journal.set("org", sourceBill.get("org"));
                journal.set("bizdate", sourceBill.get("bookdate"));
                String asstactType = sourceBill.getString(bill.getAsstactTypeField());
                journal.set("asstacttype", asstactType);
                Object asstact = sourceBill.get(bill.getAsstactField());
                // A counterparty stored as a reference is reduced to its primary key, the form the
                // reader indexes by.
                Object asstactId = asstact instanceof DynamicObject ? ((DynamicObject) asstact).getPkValue() : asstact;
                DynamicObject master = reader.read(asstactType, asstactId);
                // For example, counterparty 101 whose row has masterid 100 gets 100; a masterid of
                // 0, or no row found (the reader also gives null for an empty type), keeps 101.
                journal.set("asstact", master != null && master.getLong("masterid") != 0 ? master.get("masterid") : asstactId);
                journal.set("currency", sourceBill.get("currency"));
                journal.set("basecurrency", sourceBill.get("basecurrency"));
                journal.set("sourcebilltype", bill.getValue());
                journal.set("sourcebillid", sourceBill.getLong("id"));
                journal.set("billno", sourceBill.getString("billno"));
                journal.set(bill.getJournalAmountField(), amount(sourceBill));
                for (Map.Entry<String, String> property : propertyMap.entrySet()) {
                    Object value = sourceBill.get(property.getValue());
                    if (value instanceof DynamicObject) {
                        DynamicObject ref = (DynamicObject) value;
                        // A referenced type that has a masterid property writes its master id; any
                        // other type writes its primary key.
                        value = ref.getDynamicObjectType().getProperty("masterid") == null ? ref.getPkValue() : ref.get("masterid");
                    }
                    journal.set(property.getKey(), value);
                }
                journals.add(journal);
            }
            return journals;
        }

        /**
         * The bill's amount field, or the sum of the entry field over the rows for "entry.x".
         */
        private BigDecimal amount(DynamicObject sourceBill) {
            String field = bill.getAmountField();
            // A plain field is read from the header; a missing amount becomes zero rather than
            // null.
            if (!field.contains(".")) {
                BigDecimal amt = sourceBill.getBigDecimal(field);
                return amt == null ? BigDecimal.ZERO : amt;
            }
            // For "entry.e_payableamt", path[0] names the entry collection and path[1] the row
            // field.
            String[] path = field.split("\\.");
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : sourceBill.getDynamicObjectCollection(path[0])) {
                BigDecimal amt = row.getBigDecimal(path[1]);
                // Null row amounts are skipped, so rows of 30, null and 20 give 50, and a bill
                // with no rows gives zero.
                sum = amt == null ? sum : sum.add(amt);
            }
            return sum;
        }
    }
}
