/* Stand-in for the ERP platform: the tax app's trading-tax records. A record (e.g. msbd_tradingtaxrecord) belongs to a
 * business bill through a pointer: store entity msbd_tradingtaxpointer with bizbillentity (the bill's entity name),
 * bizbillid and pointer (the record's id). Trading tax is enabled for a bill entity in the orgs that
 * settings.tradingTax."<entity>" lists. */
package kd.bos.ext.scmc.taxc.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.Convert;
import host.Settings;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TradingTaxServiceHelper {
    public static final String POINTER = "msbd_tradingtaxpointer";

    public static boolean isEnableTracingTax(Long orgId, String billEntity, String taxRecordEntity) {
        return Settings.list("tradingTax", billEntity).contains(String.valueOf(orgId));
    }

    /** The pointers of the given bills of an entity; taxRecordEntity is not used to narrow them. */
    public static DynamicObject[] getTradingTaxPointer(String billEntity, Set<Object> billIds, String taxRecordEntity) {
        QFilter filter = new QFilter("bizbillentity", "=", billEntity).and(new QFilter("bizbillid", "in", billIds));
        return BusinessDataServiceHelper.load(POINTER, "id,bizbillentity,bizbillid,pointer", new QFilter[] {filter});
    }

    /** The trading-tax records of the given bills, only those of the given entry ids when entry ids are given. */
    public static DynamicObject[] getTradingTaxRecords(String billEntity, Set<Object> billIds, Set<Long> entryIds, String taxRecordEntity) {
        Set<Object> recordIds = new HashSet<>();
        for (DynamicObject p : getTradingTaxPointer(billEntity, billIds, taxRecordEntity)) {
            recordIds.add(p.getLong("pointer"));
        }
        QFilter filter = new QFilter("id", "in", recordIds);
        if (entryIds != null && !entryIds.isEmpty()) {
            filter.and(new QFilter("bizbillentryid", "in", entryIds));
        }
        return BusinessDataServiceHelper.load(taxRecordEntity, "", new QFilter[] {filter});
    }

    /** Saves new records and a pointer from each record's business bill to it. */
    public static void insertTaxcRecordsAndPointer(String taxRecordEntity, List<DynamicObject> records) {
        Store.save(records.toArray(new DynamicObject[0]));
        List<DynamicObject> pointers = new ArrayList<>();
        for (DynamicObject r : records) {
            DynamicObject p = BusinessDataServiceHelper.newDynamicObject(POINTER);
            DynamicObject entity = r.getDynamicObject("bizbillentity");
            p.set("bizbillentity", entity == null ? null : String.valueOf(entity.getPkValue()));
            p.set("bizbillid", Convert.toLong(r.get("bizbillid")));
            p.set("pointer", r.getPkValue());
            pointers.add(p);
        }
        Store.save(pointers.toArray(new DynamicObject[0]));
    }
}
