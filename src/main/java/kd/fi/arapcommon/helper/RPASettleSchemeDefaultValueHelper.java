/*
 * Default values of an RPA settle scheme rule. The default filter of a side has four rows, the date row last, which
 * the rule form keeps (only the date range may change): the bill statuses a scheme settlement takes of the entity (as
 * SettleExtDataLoader gives them), an open amount other than zero (the unlocked amount of the settle model's entry for
 * payable and receivable bills, the unsettled amount of the entry for the others), the entity's own take-condition
 * (bills not written off; cashier bills that allow partial payment or receipt), and the chosen date field. The
 * default match rows are the two preset rows, matched as equal and with empty values matching each other: the core
 * bill number and the contract number of the rows of each side. Each row joins the ones before with logic "0" (and).
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

public class RPASettleSchemeDefaultValueHelper {

    private static final String LOGIC_AND = "0";

    /**
     * @param dateKey     the date field of the side, as the date source gives it (a prefix before a dot is dropped)
     * @param settleModel 1: settle by the detail entry, else by the plan entry
     */
    public static FilterCondition getDefaultFilterCondition(String settleRelation, String entityKey, String dateKey, boolean isMain, int settleModel) {
        FilterCondition condition = new FilterCondition();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        if ("cas_paybill".equals(entityKey)) {
            rows.add(row("billstatus", "in", "D", "F", "I"));
        } else if ("cas_recbill".equals(entityKey)) {
            rows.add(row("billstatus", "=", "D"));
        } else {
            rows.add(row("billstatus", "=", "C"));
        }
        // a whole 0, as a saved rule's filter JSON gives it back: the rule form compares an untouched rule equal
        rows.add(row(getOpenAmountField(entityKey, settleModel), "<>", 0));
        switch (entityKey == null ? "" : entityKey) {
            case "cas_paybill":
                rows.add(row("e_paymenttype.ispartpayment", "=", Boolean.TRUE));
                break;
            case "cas_recbill":
                rows.add(row("e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
                break;
            case "ap_paidbill":
                rows.add(row("paymenttype.ispartpayment", "=", Boolean.TRUE));
                break;
            default:
                rows.add(row("hadwrittenoff", "=", Boolean.FALSE));
                break;
        }
        String date = dateKey == null ? "bizdate" : dateKey.substring(dateKey.indexOf('.') + 1);
        rows.add(row(date, "is not null", new Object[0]));
        return condition;
    }

    private static String getOpenAmountField(String entityKey, int settleModel) {
        if ("ap_finapbill".equals(entityKey)) {
            return settleModel == 1 ? "unlockamt" : "unplanlockamt";
        }
        if ("ar_finarbill".equals(entityKey)) {
            return settleModel == 1 ? "e_unlockamt" : "unplanlockamt";
        }
        return "e_unsettledamt";
    }

    private static SimpleFilterRow row(String field, String compareType, Object... values) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(compareType);
        row.setLogic(LOGIC_AND);
        List<FilterValue> filterValues = new ArrayList<>(values.length);
        for (Object value : values) {
            filterValues.add(new FilterValue(value));
        }
        row.setValue(filterValues);
        return row;
    }

    /** The preset match rows of a pair of bills: core bill number and contract number, equal, empty matching empty. */
    public static List<Map<String, Object>> getDefaultEntryMap(String settleRelation, String mainEntityKey, String asstEntityKey) {
        List<Map<String, Object>> rows = new ArrayList<>(2);
        for (String dim : Arrays.asList("core", "contract")) {
            Map<String, Object> row = new LinkedHashMap<>(8);
            row.put("mainfield", getMatchField(mainEntityKey, dim));
            row.put("asstfield", getMatchField(asstEntityKey, dim));
            row.put("matchrelation", "0");
            row.put("isnullmatch", Boolean.TRUE);
            row.put("splitsign", "");
            row.put("preference", Boolean.TRUE);
            rows.add(row);
        }
        return rows;
    }

    private static String getMatchField(String entityKey, String dim) {
        boolean core = "core".equals(dim);
        if ("ap_finapbill".equals(entityKey)) {
            return core ? "detailentry.corebillno" : "detailentry.e_conbillnumber";
        }
        if ("ar_finarbill".equals(entityKey)) {
            return core ? "entry.e_corebillno" : "entry.e_conbillnumber";
        }
        return core ? "entry.e_corebillno" : "entry.conbillnumber";
    }
}
