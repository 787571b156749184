/*
 * Checks the detail rows of payable and receivable bills. Each row that is not a gift must have a
 * non-negative unit price, using the tax-inclusive price when the bill is marked tax-inclusive. On
 * submit, quantity, tax, amount, discount and price-tax total must not differ in sign, and two
 * bill types also check their local-currency figures. validate reads the bill type once and asks
 * the private getBill... mappers for each field key, because the same figure is stored under a
 * different key in each bill type. Any type a mapper does not list gets an empty string. Errors
 * are attached to the data entity with a one-based row number.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.MathUtils;

/**
 * 单据单价校验
 */
public class BillPriceValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The operate key only decides whether the sign checks below run; the price check runs for
        // every operation.
        String operateKey = getOperateKey();
        ExtendedDataEntity[] datas = this.getDataEntities();
        // The bill type is read from the first entity only, so every entity in the batch is
        // treated as that type and the batch must hold at least one.
        String billName = datas[0].getDataEntity().getDataEntityType().getName();
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            // 是否含税
            boolean includetax = false;
            // Only these four types have their tax-inclusive flag read; for the others includetax
            // stays false and the plain unit price is checked.
            if ("ap_busbill".equals(billName) || "ar_finarbill".equals(billName) ||
                    "ar_busbill".equals(billName) || "ap_finapbill".equals(billName)) {
                // A null flag counts as not tax-inclusive, and the null test comes first so
                // getBoolean is never called on a missing value.
                includetax = bill.get("isincludetax") != null && bill.getBoolean("isincludetax");
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(getBillEntryName(billName));
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject row = entries.get(i);
                // Gift rows skip only the price check; they still go through the sign checks on
                // submit.
                boolean ispresent = row.get(getBillPresentName(billName)) != null &&
                        row.getBoolean(getBillPresentName(billName));
                // 含赠 不用校验
                if (!ispresent) {
                    // The field key and its label are chosen together, so the message names the
                    // price that was actually tested.
                    if (includetax) {
                        // Row numbers passed on are one-based, so the first entry row is reported
                        // as 1.
                        checkEntryPrice(row.get(getBillPriceTaxName(billName)),
                                ResManager.loadKDString("含税单价", "BillPriceValidator_0", "fi-arapcommon", new Object[0]),
                                i + 1, data);
                    } else {
                        checkEntryPrice(row.get(getBillPriceName(billName)),
                                ResManager.loadKDString("单价", "BillPriceValidator_1", "fi-arapcommon", new Object[0]),
                                i + 1, data);
                    }
                }

                // The sign checks apply only when the operation is submit.
                if ("submit".equals(operateKey)) {
                    // 应收单 调增发票差异 不需要校验
                    boolean isArBill = "ar_finarbill".equals(billName);
                    // continue skips only this row's sign checks; its price check has already run.
                    if (isArBill && isAdjustInvoiceDiff(bill)) {
                        continue;
                    }
                    BigDecimal quantity = row.getBigDecimal(getBillQuantityName(billName));
                    BigDecimal tax = row.getBigDecimal(getBillTaxName(billName));
                    BigDecimal amount = row.getBigDecimal(getBillAmountName(billName));
                    BigDecimal discountAmount = row.getBigDecimal(getBillDiscountAmountName(billName));
                    BigDecimal priceTaxTotal = row.getBigDecimal(getBillPriceTaxTotalName(billName));
                    // msg stays empty unless the local-currency check fails, and the
                    // original-currency message below is added only while msg is empty, so a row
                    // gets at most one sign message.
                    String msg = "";
                    // 确认应付单、应收单 本位币方向校验
                    if ("ap_finapbill".equals(billName) || isArBill) {
                        BigDecimal taxLocal = row.getBigDecimal(getBillTaxLocalName(billName));
                        BigDecimal amountLocal = row.getBigDecimal(getBillAmountLocalName(billName));
                        BigDecimal priceTaxTotalLocal = row.getBigDecimal(getBillPriceTaxTotalLocalName(billName));

                        if (MathUtils.isOppositeSign(quantity, taxLocal) ||
                                MathUtils.isOppositeSign(quantity, amountLocal) ||
                                MathUtils.isOppositeSign(quantity, priceTaxTotalLocal)) {
                            msg = ResManager.loadKDString("“明细”第%1$s行，“数量”、“税额”、“金额”、“%2$s”、“税额本位币”、“金额本位币”、“%3$s”的方向需一致，请修改。", "BillPriceValidator_8",
                                    "fi-arapcommon", new Object[0]);
                            // %1$s takes the row number, %2$s the bill's total label and %3$s its
                            // local-currency total label, so row 3 of an ar_finarbill is reported
                            // with the receivable amount labels.
                            this.addErrorMessage(data, String.format(msg, (i + 1), getPriceTaxTotalLocalString(billName),
                                    getPriceTaxTotalLocalName(billName)));
                        }
                    }
                    // 原币方向校验
                    boolean directionError = MathUtils.isOppositeSign(quantity, tax) ||
                            MathUtils.isOppositeSign(quantity, amount) ||
                            MathUtils.isOppositeSign(quantity, priceTaxTotal);
                    // The discount amount joins the original-currency test for every type except
                    // ar_finarbill, which matches the message variant without discount chosen
                    // below.
                    if (!isArBill) {
                        directionError = directionError || MathUtils.isOppositeSign(quantity, discountAmount);
                    }
                    // For example, if isOppositeSign flags quantity 5 against amount -100 on an
                    // ap_finapbill whose local figures passed, this message is added; if a local
                    // figure had also failed, only the local message above would be kept.
                    if (directionError && "".equals(msg)) {
                        if (isArBill) {
                            msg = ResManager.loadKDString("“明细”第%1$s行，数量、税额、金额、%2$s的方向需一致，请修改。", "BillPriceValidator_3",
                                    "fi-arapcommon", new Object[0]);
                        } else {
                            msg = ResManager.loadKDString("“明细”第%1$s行，数量、税额、金额、折扣额、%2$s的方向需一致，请修改。", "BillPriceValidator_11",
                                    "fi-arapcommon", new Object[0]);
                        }
                        this.addErrorMessage(data, String.format(msg, (i + 1), getPriceTaxTotalLocalString(billName)));
                    }
                }
            }
        }

    }

    /**
     * 是否是调增发票差异的应收单
     */
    private boolean isAdjustInvoiceDiff(DynamicObject bill) {
        // Both adjustinv and adjustinventry count as adjustments; any other value, including null,
        // returns false.
        String adjustType = bill.getString("adjusttype");
        return "adjustinv".equals(adjustType) || "adjustinventry".equals(adjustType);
    }

    /**
     * 校验分录单价
     */
    private void checkEntryPrice(Object price, String name, int seq, ExtendedDataEntity data) {
        // An empty price passes; otherwise it is cast to BigDecimal and only values below zero
        // fail, so 0 passes while -0.01 adds the message with the row number and the price label.
        if (!ObjectUtils.isEmpty(price) && ((BigDecimal) price).compareTo(BigDecimal.ZERO) < 0) {
            this.addErrorMessage(data, String.format(ResManager.loadKDString("“明细”第%1$s行：%2$s要大于等于0。", "BillPriceValidator_2", "fi-arapcommon", new Object[0]),
                    seq, name));
        }
    }

    /**
     * 获取不同单据单价字段名
     */
    private String getBillPriceName(String billName) {
        // Each mapper follows the same pattern: a branch lists the bill types that share a key,
        // and any unlisted type falls through to the empty string.
        String billPriceName = "";
        if ("ap_busbill".equals(billName) || "ar_finarbill".equals(billName) ||
                "ar_busbill".equals(billName) || "ar_revcfmbill".equals(billName) ||
                "ar_invoice".equals(billName)) {
            billPriceName = "e_unitprice";
        } else if ("ap_finapbill".equals(billName) || "ap_invoice".equals(billName)) {
            billPriceName = "price";
        }
        return billPriceName;
    }

    /**
     * 获取不同单据含税单价字段名
     */
    private String getBillPriceTaxName(String billName) {
        // Keys exist only for ap_busbill, ar_finarbill, ar_busbill and ap_finapbill, the same set
        // for which validate reads isincludetax, so includetax is never true for a type without a
        // key here.
        String billPriceTaxName = "";
        if ("ap_busbill".equals(billName) || "ar_finarbill".equals(billName) ||
                "ar_busbill".equals(billName)) {
            billPriceTaxName = "e_taxunitprice";
        } else if ("ap_finapbill".equals(billName)) {
            billPriceTaxName = "pricetax";
        }
        return billPriceTaxName;
    }

    /**
     * 获取明细分录实体标识
     */
    private String getBillEntryName(String billName) {
        // ap_finapbill keeps its rows in detailentry; every other listed type uses entry.
        String billEntryName = "";
        if ("ap_busbill".equals(billName) || "ar_finarbill".equals(billName) ||
                "ar_busbill".equals(billName) || "ar_revcfmbill".equals(billName) ||
                "ar_invoice".equals(billName) || "ap_invoice".equals(billName)) {
            billEntryName = "entry";
        } else if ("ap_finapbill".equals(billName)) {
            billEntryName = "detailentry";
        }
        return billEntryName;
    }

    /**
     * 获取不同单据含赠字段名
     */
    private String getBillPresentName(String billName) {
        String billPresentName = "";
        if ("ap_busbill".equals(billName) || "ar_finarbill".equals(billName) ||
                "ar_busbill".equals(billName) || "ar_revcfmbill".equals(billName) ||
                "ar_invoice".equals(billName)) {
            billPresentName = "e_ispresent";
        } else if ("ap_finapbill".equals(billName) || "ap_invoice".equals(billName)) {
            billPresentName = "ispresent";
        }
        return billPresentName;
    }

    /**
     * 获取不同单据价税合计字段（原币）
     */
    private String getBillPriceTaxTotalName(String billName) {
        // ar_finarbill, ar_invoice and ar_busbill read their total from e_recamount; the other
        // listed types use e_pricetaxtotal.
        String priceTaxTotal = "";
        if ("ap_finapbill".equals(billName) || "ap_busbill".equals(billName) ||
                "ap_invoice".equals(billName) || "ar_revcfmbill".equals(billName)) {
            priceTaxTotal = "e_pricetaxtotal";
        } else if ("ar_finarbill".equals(billName) || "ar_invoice".equals(billName) ||
                "ar_busbill".equals(billName)) {
            priceTaxTotal = "e_recamount";
        }
        return priceTaxTotal;
    }

    /**
     * 获取不同单据本位币价税合计字段
     */
    private String getBillPriceTaxTotalLocalName(String billName) {
        // Only the two types checked in local currency are mapped, and validate calls this only
        // for them.
        String priceTaxTotal = "";
        if ("ap_finapbill".equals(billName)) {
            priceTaxTotal = "e_pricetaxtotalbase";
        } else if ("ar_finarbill".equals(billName)) {
            priceTaxTotal = "e_reclocalamt";
        }
        return priceTaxTotal;
    }

    /**
     * 获取不同单据查询金额（原币）
     */
    private String getBillAmountName(String billName) {
        String amount = "";
        if ("ap_finapbill".equals(billName) || "ap_busbill".equals(billName) ||
                "ap_invoice".equals(billName) || "ar_finarbill".equals(billName) ||
                "ar_invoice".equals(billName) || "ar_busbill".equals(billName) ||
                "ar_revcfmbill".equals(billName)) {
            amount = "e_amount";
        }
        return amount;
    }

    /**
     * 获取不同单据查询本位币金额
     */
    private String getBillAmountLocalName(String billName) {
        String amount = "";
        if ("ap_finapbill".equals(billName)) {
            amount = "e_amountbase";
        } else if ("ar_finarbill".equals(billName)) {
            amount = "e_localamt";
        }
        return amount;
    }

    /**
     * 获取不同单据查询折扣额（原币）
     */
    private String getBillDiscountAmountName(String billName) {
        // The discount key falls into three groups: discountamount for ap_finapbill, discountamt
        // for ap_invoice, and e_discountamount for the rest.
        String discountAmount = "";
        if ("ap_finapbill".equals(billName)) {
            discountAmount = "discountamount";
        } else if ("ap_busbill".equals(billName) || "ar_finarbill".equals(billName) ||
                "ar_invoice".equals(billName) || "ar_busbill".equals(billName) ||
                "ar_revcfmbill".equals(billName)) {
            discountAmount = "e_discountamount";
        } else if ("ap_invoice".equals(billName)) {
            discountAmount = "discountamt";
        }
        return discountAmount;
    }

    /**
     * 获取不同单据查询税额（原币）
     */
    private String getBillTaxName(String billName) {
        String tax = "";
        if ("ap_finapbill".equals(billName) || "ap_busbill".equals(billName) ||
                "ap_invoice".equals(billName) || "ar_finarbill".equals(billName) ||
                "ar_invoice".equals(billName) || "ar_busbill".equals(billName) ||
                "ar_revcfmbill".equals(billName)) {
            tax = "e_tax";
        }
        return tax;
    }

    /**
     * 获取不同单据查询税额（本位币）
     */
    private String getBillTaxLocalName(String billName) {
        String tax = "";
        if ("ap_finapbill".equals(billName) || "ar_finarbill".equals(billName)) {
            tax = "e_taxlocalamt";
        }
        return tax;
    }

    /**
     * 获取不同单据数量字段
     */
    private String getBillQuantityName(String billName) {
        // Quantity is the reference value that every amount is compared against in the sign tests.
        String quantity = "";
        if ("ap_finapbill".equals(billName) || "ap_invoice".equals(billName)) {
            quantity = "quantity";
        } else if ("ap_busbill".equals(billName) || "ar_finarbill".equals(billName) ||
                "ar_invoice".equals(billName) || "ar_busbill".equals(billName) ||
                "ar_revcfmbill".equals(billName)) {
            quantity = "e_quantity";
        }
        return quantity;
    }

    /**
     * 获取日志文案
     */
    private String getPriceTaxTotalLocalString(String billName) {
        // Supplies the total label used in both sign messages: payable amount for ap_finapbill and
        // ap_busbill, receivable amount for ar_finarbill and ar_busbill, and price-tax total for
        // ap_invoice, ar_invoice and ar_revcfmbill.
        String priceTaxTotalKey = "";
        if ("ap_finapbill".equals(billName) || "ap_busbill".equals(billName)) {
            priceTaxTotalKey = ResManager.loadKDString("应付金额", "BillPriceValidator_5", "fi-arapcommon", new Object[0]);
        } else if ("ap_invoice".equals(billName) || "ar_invoice".equals(billName) ||
                "ar_revcfmbill".equals(billName)) {
            priceTaxTotalKey = ResManager.loadKDString("价税合计", "BillPriceValidator_6", "fi-arapcommon", new Object[0]);
        } else if ("ar_finarbill".equals(billName) || "ar_busbill".equals(billName)) {
            priceTaxTotalKey = ResManager.loadKDString("应收金额", "BillPriceValidator_7", "fi-arapcommon", new Object[0]);
        }
        return priceTaxTotalKey;
    }

    /**
     * 获取日志文案
     */
    private String getPriceTaxTotalLocalName(String billName) {
        // Supplies the local-currency total label that fills %3$s of the local-currency message;
        // only the two types checked in local currency get one.
        String priceTaxTotalKey = "";
        if ("ap_finapbill".equals(billName)) {
            priceTaxTotalKey = ResManager.loadKDString("应付金额本位币", "BillPriceValidator_9", "fi-arapcommon", new Object[0]);
        } else if ("ar_finarbill".equals(billName)) {
            priceTaxTotalKey = ResManager.loadKDString("应收金额本位币", "BillPriceValidator_10", "fi-arapcommon", new Object[0]);
        }
        return priceTaxTotalKey;
    }

}
