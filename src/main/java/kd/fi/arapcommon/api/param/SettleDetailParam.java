/*
 * One assigned amount of a settlement with assigned amounts: the bill, the bill entry (0 when the
 * amount is for the whole bill) and the amount to settle this time, in the sign of the bill's own
 * unsettled amount. entryLevel tells that the amount names a bill entry. matchFieldValues carry
 * values a match service pairs main and assisting details by; accuRateSettle asks for the amount to
 * be settled exactly.
 */
package kd.fi.arapcommon.api.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SettleDetailParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private long billId;
    private long billEntryId;
    private BigDecimal settleAmt;
    private boolean entryLevel;
    private boolean accuRateSettle;
    private final Map<String, Object> matchFieldValues = new HashMap<>(2);

    public SettleDetailParam(long billId, long billEntryId, BigDecimal settleAmt, boolean entryLevel) {
        this.billId = billId;
        this.billEntryId = billEntryId;
        this.settleAmt = settleAmt;
        this.entryLevel = entryLevel;
    }

    public long getBillId() {
        return billId;
    }

    public long getBillEntryId() {
        return billEntryId;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    public boolean isEntryLevel() {
        return entryLevel;
    }

    public boolean isAccuRateSettle() {
        return accuRateSettle;
    }

    public void setAccuRateSettle(boolean accuRateSettle) {
        this.accuRateSettle = accuRateSettle;
    }

    public Map<String, Object> getMatchFieldValues() {
        return matchFieldValues;
    }

    public void setMatchFieldValue(String field, Object value) {
        matchFieldValues.put(field, value);
    }
}
