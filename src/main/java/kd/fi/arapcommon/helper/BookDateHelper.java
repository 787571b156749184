/*
 * Sets the book date of bills audited directly on save. A bill is booked on its business date,
 * unless that date lies before its organisation's current date in the AR or AP close-account
 * record (ar_closeaccount or ap_closeaccount); it is then booked on that current date. An
 * organisation without a current date books on the business date.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 记账日期助手类
 */
public class BookDateHelper {

    /**
     * @param bills 同一实体的单据
     * @param isAr  true取应收关账，false取应付关账
     */
    public static void setBookDate(DynamicObject[] bills, boolean isAr) {
        Map<Long, Date> orgCurrentDates = new HashMap<>(4);
        for (DynamicObject bill : bills) {
            Date bookDate = bill.getDate("bizdate");
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null) {
                Date currentDate = orgCurrentDates.computeIfAbsent(org.getLong("id"), orgId -> {
                    DynamicObject closeAccount = QueryServiceHelper.queryOne(isAr ? "ar_closeaccount" : "ap_closeaccount",
                            "currentdate", new QFilter[]{new QFilter("org", "=", orgId)});
                    return closeAccount == null ? null : closeAccount.getDate("currentdate");
                });
                if (currentDate != null && (bookDate == null || bookDate.before(currentDate))) {
                    bookDate = currentDate;
                }
            }
            bill.set("bookdate", bookDate);
        }
    }
}
