/*
 * Answers questions about invoices for the invoice-cloud calls. isOverSeasInvoice tells whether an
 * invoice type number belongs to an overseas invoice, whose header amounts are not kept as the
 * sum of its detail rows. The overseas invoice type numbers are set up in the standard
 * configuration under overSeasInvoiceTypes, comma-separated; with none set up no type counts as
 * overseas.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Arrays;

import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

public class APIHelper {

    public static final String OVERSEAS_INVOICE_TYPES_KEY = "overSeasInvoiceTypes";

    public static boolean isOverSeasInvoice(String invoiceTypeNumber) {
        String types = StdConfig.get(OVERSEAS_INVOICE_TYPES_KEY);
        if (StringUtils.isEmpty(invoiceTypeNumber) || StringUtils.isEmpty(types)) {
            return false;
        }
        return Arrays.stream(types.split(",")).map(String::trim).anyMatch(invoiceTypeNumber::equals);
    }
}
