/* Example of what the payables app supplies: the payable bill's submit amount check (AbstractBillSubmitAmountValidator):
 * each detail row's price-tax total is its amount plus tax, the head total is the rows' sum (corrected when it is not),
 * and the head total is the head amount plus tax. */
package kd.fi.ap.validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;
import kd.fi.arapcommon.validator.amount.ValidateStrategy;

public class FinApBillSubmitAmountValidator extends AbstractBillSubmitAmountValidator {
    private static final ValidateStrategy EQUAL = (bill, src, tar) -> src.compareTo(tar) == 0;

    @Override
    protected List<String> entryKeys() {
        return Collections.singletonList("detailentry");
    }

    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
        return Collections.singletonMap("detailentry", Collections.singletonList(new ValidateAndCorrectParam(
            "e_pricetaxtotal", new String[] {"e_amount", "e_tax"}, EQUAL, "价税合计不等于金额加税额。", false)));
    }

    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
        return Collections.singletonMap("detailentry", Collections.singletonList(new ValidateAndCorrectParam(
            "pricetaxtotal", new String[] {"e_pricetaxtotal"}, EQUAL, "价税合计不等于明细价税合计之和。", true)));
    }

    @Override
    protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
        return Arrays.asList(new ValidateAndCorrectParam(
            "pricetaxtotal", new String[] {"amount", "tax"}, EQUAL, "价税合计不等于金额加税额。", false));
    }
}
