/*
 * Which journals a settlement record of one settle relation gives: the journal entity and amount
 * fields for its main side and for its rows (the assisting side). A null journal entity means that
 * side gives no journal.
 */
package kd.fi.arapcommon.journal.convert;

public class SrPushJournalSetting {

    /**
     * The amount fields of a journal a settled amount goes to, in the transaction currency and in
     * the local currency.
     */
    public enum AmountType {
        FIN("finamount", "localfinamount"),
        PRECAS("precasamount", "localprecasamount");

        private final String amtKey;
        private final String localAmtKey;

        AmountType(String amtKey, String localAmtKey) {
            this.amtKey = amtKey;
            this.localAmtKey = localAmtKey;
        }

        public String getAmtKey() {
            return amtKey;
        }

        public String getLocalAmtKey() {
            return localAmtKey;
        }
    }

    private final String mainJournalType;
    private final AmountType mainAmountType;
    private final String asstJournalType;
    private final AmountType asstAmountType;

    public SrPushJournalSetting(String mainJournalType, AmountType mainAmountType, String asstJournalType,
            AmountType asstAmountType) {
        this.mainJournalType = mainJournalType;
        this.mainAmountType = mainAmountType;
        this.asstJournalType = asstJournalType;
        this.asstAmountType = asstAmountType;
    }

    public String getMainJournalType() {
        return mainJournalType;
    }

    public AmountType getMainAmountType() {
        return mainAmountType;
    }

    public String getAsstJournalType() {
        return asstJournalType;
    }

    public AmountType getAsstAmountType() {
        return asstAmountType;
    }
}
