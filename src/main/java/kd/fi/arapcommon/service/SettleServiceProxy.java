/*
 * Wraps a settle template for one settle log entry of a settlement scheme run: the wrapper settles
 * through the template and then counts the records each settlement saved into the entry's
 * settlerecordcount and ties them to the entry (settlelogentryid), so the log shows what every
 * org and rule produced even when a later batch fails.
 */
package kd.fi.arapcommon.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class SettleServiceProxy {

    public Object createObj(AbstractSettleTemplate target, DynamicObject entryLog) {
        return delegate(target, scheme -> afterSettle(scheme.getRecordPks(), entryLog, target.isAr()));
    }

    /** A template that settles through target, then hands the scheme with the saved records to afterSettle. */
    public static AbstractSettleTemplate delegate(AbstractSettleTemplate target, java.util.function.Consumer<SettleSchemeVO> afterSettle) {
        return new AbstractSettleTemplate() {
            @Override
            public String getSettleRelation() {
                return target.getSettleRelation();
            }

            @Override
            public List<BillSettleVO> getMainListVO(DynamicObject[] mainBills) {
                return target.getMainListVO(mainBills);
            }

            @Override
            public List<BillSettleVO> getAsstListVO(DynamicObject[] asstBills) {
                return target.getAsstListVO(asstBills);
            }

            @Override
            public void setScheme(SettleSchemeVO scheme) {
                super.setScheme(scheme);
                target.setScheme(scheme);
            }

            @Override
            public void settleByVO(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
                target.settleByVO(mainList, asstList, scheme, settleType);
                afterSettle.accept(scheme);
            }
        };
    }

    private static void afterSettle(List<Object> recordPks, DynamicObject entryLog, boolean isAr) {
        if (recordPks == null || recordPks.isEmpty()) {
            return;
        }
        entryLog.set("settlerecordcount", entryLog.getInt("settlerecordcount") + recordPks.size());
        DynamicObject[] records = BusinessDataServiceHelper.load(isAr ? "ar_settlerecord" : "ap_settlerecord", "id,settlelogentryid",
                new QFilter[] {new QFilter("id", "in", recordPks)});
        for (DynamicObject record : records) {
            record.set("settlelogentryid", entryLog.getPkValue());
        }
        SaveServiceHelper.update(records);
    }
}
