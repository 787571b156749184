/*
 * Runs a period-close check that fails when the closing organization still has matching
 * sim_original_bill records in the period. It reads the org id and period bounds from the
 * CheckContext, queries only bill ids with one combined filter, and turns the outcome into a
 * CheckResult. On failure the result carries the view id and a serialized id filter, so the
 * blocking bills can be listed directly.
 */
package kd.fi.arapcommon.checkitem;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>*   应收自定义结账检查项</p>
 * <p>*   SimOriginalBillOnPassageCheck</p>
 * */
public class SimOriginalBillOnPassageCheck implements IClosePeriodCheckPlugin {

    private static Log logger = LogFactory.getLog(SimOriginalBillOnPassageCheck.class);

    /**
     * <p>*   开票申请单在途检查</p>
     * <p>*   SimOriginalBillOnPassageCheck</p>
     * */
    @Override
    public CheckResult execute(CheckContext checkContext) throws Throwable {
        logger.info("应收自定义结账检查项：开票申请单在途检查开始");
        Long orgId = checkContext.getOrgId();
        Date periodStartDate = checkContext.getPeriodStartDate();
        Date periodEndDate = checkContext.getPeriodEndDate();

        // Every condition is ANDed onto this org filter. Both period bounds are inclusive, so a
        // bill issued exactly at the start or end instant is still caught.
        QFilter filter = new QFilter("orgid", "=", orgId);
        filter.and(new QFilter("issuetime", ">=", periodStartDate));
        filter.and(new QFilter("issuetime", "<=", periodEndDate));
        filter.and(new QFilter("validstate", "=", "2"));
        filter.and(new QFilter("billsourcetype", "=", "A"));
        // Only rows with a nonzero unpushamount count. A bill whose remaining amount is exactly
        // zero never blocks the close.
        filter.and(new QFilter("unpushamount", "!=", BigDecimal.ZERO));

        // Only the id column is fetched, because the failure result needs nothing but ids to build
        // its drill-down filter.
        DynamicObjectCollection simBill = QueryServiceHelper.query("sim_original_bill", "id", new QFilter[] { filter });
        // A null collection and an empty one are handled the same way, and both let the check
        // pass.
        boolean isExist = simBill == null || simBill.isEmpty() ? false:true;

        CheckResult checkResult = new CheckResult();
        if (isExist){
            List<Long> simBillIds = simBill.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            logger.info("应收自定义结账检查项：开票申请单在途检查失败，开票申请单ids:{}", simBillIds);

            checkResult.setIsSuccess(false);
            // The view id and the serialized id-in filter travel together, so the view opened from
            // the result is narrowed to exactly the ids found above.
            checkResult.setOnlineViewId("sim_original_bill");
            QFilter idFilter = new QFilter("id", "in", simBillIds);
            checkResult.setOnlineQueryParams(idFilter.toSerializedString());
        }else{
            // An explicit success result is returned rather than null, so the caller always
            // receives a CheckResult.
            checkResult.setIsSuccess(true);
            logger.info("应收自定义结账检查项：开票申请单在途检查通过");
        }
        return checkResult;
    }
}
