/*
 * Adds field-consistency errors to apply bills whose source is a payable financial bill. After the
 * parent collects the source bill and entry ids, CtApplyFieldChecker compares those entries with
 * the target tenant. Each apply bill then receives the messages of the error rows whose entry id
 * is among its own source entry ids.
 */
package kd.fi.arapcommon.ct.validator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.check.CtFieldCheckerErrorRow;

import org.apache.commons.lang3.StringUtils;

/**
 * 校验申请单源财务应付单分录与目标租户数据的字段一致性
 */
public class CtApplyFieldCheckValidator extends CtApplyFromApBillValidator {

    private static final Log logger = LogFactory.getLog(CtApplyFieldCheckValidator.class);

    @Override
    public void afterFilterApBills() {
        CtApplyFieldChecker checker = new CtApplyFieldChecker(srcApBillIdSet, srcApBillEntryIdSet);
        List<CtFieldCheckerErrorRow> checkerErrorRows = checker.check();
        dataSourceBillEntryIdMap.entrySet().forEach(extendedDataEntitySetEntry -> {
            Set<Long> revolvedEntryIds = extendedDataEntitySetEntry.getValue();
            // Messages are joined with CRLF. An apply bill with no matching error row yields an
            // empty string and gets no error.
            String allErrorMessage = checkerErrorRows.stream()
                    .filter(row -> revolvedEntryIds.contains(row.getCurrentTenantEntryId()))
                    .map(CtFieldCheckerErrorRow::getErrorMessage)
                    .collect(Collectors.joining("\r\n"));
            if (StringUtils.isNotEmpty(allErrorMessage)) {
                this.addErrorMessage(extendedDataEntitySetEntry.getKey(), allErrorMessage);
            }
        });
    }
}
