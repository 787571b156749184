/*
 * Checks that each bill's date fields still match its stored row before the operation proceeds.
 * The fields to check are chosen by entity key. All stored rows for the submitted ids are loaded
 * in one query, and a refresh-the-page error is attached to any bill whose dates differ.
 */
package kd.fi.arapcommon.nextperiod.validator;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.nextperiod.enums.NextPeriodBillDateValueEnum;
import kd.fi.arapcommon.util.DateUtils;

/**
 * @Description 校验单据日期是否发生变化
 **/
public class AuditDataChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        // With no data entities there is nothing to compare.
        if (null == datas) return;
        String selectors = "";
        String entityNum = getEntityKey();
        // The four bus and fin bill keys share one enum selector list and ar_revcfmbill uses
        // another. The liquidation and invoice keys each check a single named field, and any other
        // key leaves selectors empty.
        switch (entityNum) {
            case "ar_finarbill":
            case "ar_busbill":
            case "ap_finapbill":
            case "ap_busbill":
                selectors = NextPeriodBillDateValueEnum.BOOK_BIZ_DUE_DATE.getValueSelectors();
                break;
            case "ar_revcfmbill":
                selectors = NextPeriodBillDateValueEnum.BOOK_BIZ_DATE.getValueSelectors();
                break;
            case "ar_liquidation":
            case "ap_liquidation":
                selectors = "liquidationdate";
                break;
            case "ap_invoice":
                selectors = "receivedate";
                break;
            default:
                break;
        }
        // Each primary key is cast to Long, and collecting into a set drops repeated ids before
        // they go into the in filter.
        Set<Long> ids = Arrays.stream(datas).map(item -> (Long) item.getDataEntity().getPkValue()).collect(Collectors.toSet());
        DynamicObjectCollection bdBills = QueryServiceHelper.query(entityNum,
                "id," + selectors, new QFilter[]{
                        new QFilter("id", "in", ids)
                });
        String message = ResManager.loadKDString("数据已发生变化，请刷新页面。", "AuditDataChangeValidator_01", "fi-arapcommon");
        // The selectors can hold several comma-separated fields, and each one is compared on its
        // own. For example, liquidationdate gives one field, while an enum list gives one
        // comparison per name.
        String[] fieldName = selectors.split(",");
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            for (DynamicObject bdBill : bdBills) {
                // Stored rows are matched to bills by id in a linear scan. A bill with no stored
                // row matches nothing and is never flagged.
                if ((Long) bill.getPkValue() != bdBill.getLong("id")) {
                    continue;
                }
                for (String field : fieldName) {
                    Date billDate = bill.getDate(field);
                    Date bdBillDate = bdBill.getDate(field);
                    // Two null dates count as unchanged, but a null on only one side counts as a
                    // change.
                    if (billDate == null && bdBillDate == null) {
                        continue;
                    }
                    if (null == billDate || null == bdBillDate) {
                        addErrorMessage(data, message);
                        break;
                    }
                    // DateUtils.compareTo decides whether the dates are equal. The first field
                    // that differs adds one message and stops the checks on that bill's other
                    // fields.
                    if (DateUtils.compareTo(billDate, bdBillDate) != 0) {
                        addErrorMessage(data, message);
                        break;
                    }
                }
                // Once the matching stored row has been compared, the scan stops. Any later row
                // with the same id is never looked at.
                break;
            }
        }
    }
}
