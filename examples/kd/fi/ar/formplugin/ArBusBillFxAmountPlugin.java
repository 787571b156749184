/*
 * Example of the receivables app's part: the edit plug-in of the receivable business bill (ar_busbill) that, when the
 * user types a foreign-currency tax, amount or price-tax total on a row, has this module's BillIfFxAmtCalculateHandler
 * recalculate the row and the header before the value is taken. The receivables app is not here; this example does
 * only that.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;

import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.formplugin.formservice.BillIfFxAmtCalculateHandler;

public class ArBusBillFxAmountPlugin extends AbstractFormPlugin {
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String key = e.getKey();
        if ("e_tax".equals(key) || "e_amount".equals(key) || "e_recamount".equals(key)) {
            int row = e.getRowIndex();
            BigDecimal oldValue = (BigDecimal) getModel().getValue(key, row);
            new BillIfFxAmtCalculateHandler(getView(), "ar_busbill").ifFxCalculate(row, key, oldValue, e);
        }
    }
}
