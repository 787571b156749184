/*
 * One amount rule of AbstractBillSubmitAmountValidator: the source field, the target fields whose
 * sum it is compared with, the strategy that compares them, the message when they disagree, and
 * whether a disagreeing header amount is corrected to the target sum instead. Entry sum rules also
 * carry the running sum of their first target field over the entry rows, starting at zero.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

public class ValidateAndCorrectParam {

    private final String srcKey;
    private final String[] tarKeys;
    private final ValidateStrategy validateStrategy;
    private final String validateInfo;
    private final boolean correctFlag;
    private BigDecimal entrySum = BigDecimal.ZERO;

    public ValidateAndCorrectParam(String srcKey, String[] tarKeys, ValidateStrategy validateStrategy, String validateInfo,
                                   boolean correctFlag) {
        this.srcKey = srcKey;
        this.tarKeys = tarKeys;
        this.validateStrategy = validateStrategy;
        this.validateInfo = validateInfo;
        this.correctFlag = correctFlag;
    }

    public String getSrcKey() {
        return srcKey;
    }

    public String[] getTarKeys() {
        return tarKeys;
    }

    public ValidateStrategy getValidateStrategy() {
        return validateStrategy;
    }

    public String getValidateInfo() {
        return validateInfo;
    }

    public boolean isCorrectFlag() {
        return correctFlag;
    }

    public BigDecimal getEntrySum() {
        return entrySum;
    }

    public void setEntrySum(BigDecimal entrySum) {
        this.entrySum = entrySum;
    }
}
