/*
 * Checks payable invoices after amounts are written back. Each requested ap_invoice is loaded with
 * its entry rows. Every row's related and unrelated amounts must not oppose the sign of the row's
 * price-tax total, and the two must add up to that total. Then, unless the invoice type counts as
 * overseas, the header unrelated amount must equal the sum of the rows' unrelated amounts. The
 * first violation throws AmountCheckExecption.
 */
package kd.fi.arapcommon.check.helper;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.exception.AmountCheckExecption;

/**
 * @description 发票单校验Helper
 */
public class InvoiceBillCheckHelper {


    /**
     * A null or empty id set, or ids that match no stored invoice, return without any check. Bills
     * and rows are checked in load order, so one failing row stops the whole call and leaves the
     * later bills unchecked.
     */
    public static void checkRelateAmountField(Set<Long> ids) {
        if (ObjectUtils.isEmpty(ids)) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_invoice", "billno,pricetaxtotal,unrelatedamt,entry.seq,e_pricetaxtotal,e_relatedamt,e_unrelatedamt,invoicetypef7.number",
                new QFilter[] {new QFilter("id", "in", ids)});
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            // Reset for each bill, so sums never carry across invoices; a bill with no entry rows
            // keeps a sum of zero.
            BigDecimal sumEunRelatedAmt = BigDecimal.ZERO;
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                int seq = row.getInt("seq");
                BigDecimal e_pricetaxtotal = row.getBigDecimal("e_pricetaxtotal");
                BigDecimal e_relatedamt = row.getBigDecimal("e_relatedamt");
                BigDecimal e_unrelatedamt = row.getBigDecimal("e_unrelatedamt");
                // A negative product means the two amounts have opposite signs: a total of 100
                // with a related amount of -10 gives -1000 and fails. A zero on either side gives
                // zero and passes this test.
                if (e_pricetaxtotal.multiply(e_relatedamt).compareTo(BigDecimal.ZERO) < 0) {
                    ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(
                            ResManager.loadKDString("“%1$s”明细第%2$s行反写异常，“关联金额”与“价税合计”方向不一致或超过“价税合计”，操作失败。", "InvoiceBillCheckHelper_0",
                                    "fi-arapcommon", new Object[0]),
                            billNo, seq));
                    throw new AmountCheckExecption(errorCode);
                }
                if (e_pricetaxtotal.multiply(e_unrelatedamt).compareTo(BigDecimal.ZERO) < 0) {
                    ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(
                            ResManager.loadKDString("“%1$s”：明细第%2$s行反写异常，“未关联金额”与“价税合计”方向不一致或超过“价税合计”，操作失败。",
                                    "InvoiceBillCheckHelper_1", "fi-arapcommon", new Object[0]),
                            billNo, seq));
                    throw new AmountCheckExecption(errorCode);
                }
                // compareTo ignores scale. A total of 100.00 with 60.0 related and 40 unrelated
                // passes, because 100.0 compares equal to 100.00.
                if (e_pricetaxtotal.compareTo(e_relatedamt.add(e_unrelatedamt)) != 0) {
                    ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(
                            ResManager.loadKDString("“%1$s”明细第%2$s行反写异常，未关联金额+关联金额≠价税合计，操作失败。", "InvoiceBillCheckHelper_2",
                                    "fi-arapcommon", new Object[0]),
                            billNo, seq));
                    throw new AmountCheckExecption(errorCode);
                }
                sumEunRelatedAmt = sumEunRelatedAmt.add(e_unrelatedamt);
            }
            // The overseas test runs on the invoice type number through APIHelper. For other
            // invoices, rows with 30 and 20 unrelated need a header of 50. With no rows, the
            // header must be zero.
            if (!APIHelper.isOverSeasInvoice(bill.getString("invoicetypef7.number"))
                && bill.getBigDecimal("unrelatedamt").compareTo(sumEunRelatedAmt) != 0) {
                ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0",
                        String.format(ResManager.loadKDString("“%1$s”：反写异常，明细“未关联金额”汇总不等于表头“未关联金额”，操作失败。",
                                "InvoiceBillCheckHelper_3", "fi-arapcommon", new Object[0]), billNo));
                throw new AmountCheckExecption(errorCode);
            }
        }

    }

}
