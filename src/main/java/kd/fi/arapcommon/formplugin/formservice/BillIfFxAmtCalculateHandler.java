/*
 * Recalculates one bill row after a user types a foreign-currency tax, amount or price-tax total,
 * and then carries the change into the header totals. The constructor stores the view and model
 * and calls initKey, which picks the row and header field keys and the AR/AP flag for the bill
 * type. ifFxCalculate reads the row's values before and after the edit and runs an
 * FXPriceLocalCalculator to get the foreign and local figures. It checks them against a
 * price-based recalculation in checkAmountRange, which uses buildCalculator. If the check passes,
 * reCalculateEntryAmount writes the row, and each header total is adjusted by the row's old-to-new
 * difference.
 */
package kd.fi.arapcommon.formplugin.formservice;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.business.price.FxCalculator;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * aim:针对外币金额录入字段，提供公共处理逻辑
 */
public class BillIfFxAmtCalculateHandler {

    private static final Log logger = LogFactory.getLog(BillIfFxAmtCalculateHandler.class);

    /**
     * Field keys read from the bill model: the currency precision, the price-total entry mode, and
     * the two foreign-currency entry switches handed to FxCalculator.
     */
    private static final String AMT_PRECISION = "amtprecision";
    private static final String IS_PRICE_TOTAL = "ispricetotal";
    private static final String IS_FX = "isfx";
    private static final String IS_FX_PRICE_TAX_TOTAL = "isfxpricetaxtotal";

    private static final String ENTRY_UN_INV_NO_TAX_AMT = "e_uninvnotaxamt";
    private static final String ENTRY_UN_INV_NO_TAX_LOCAL_AMT = "e_uninvnotaxlocalamt";
    /**
     * Row fields written only for ar_busbill: the unconfirmed amount takes the new amount, and the
     * unrelated-invoice amounts take the new price-tax total and its local value.
     */
    private static final String ENTRY_UN_CONFIRM_AMT = "e_unconfirmamt";
    private static final String ENTRY_UN_RELATE_INV_AMT = "e_unrelateinvamt";
    private static final String ENTRY_UN_RELATE_INV_LOC_AMT = "e_unrelateinvlocamt";
    /**
     * Header unrelated-invoice amounts, set only for ar_busbill to the recalculated header
     * price-tax totals.
     */
    private static final String HEAD_UN_RELATE_INV_AMT = "unrelateinvamt";
    private static final String HEAD_UN_RELATE_INV_LOC_AMT = "unrelateinvlocamt";
    /**
     * Set once in the constructor and shared by every method, so one handler serves exactly one
     * bill view.
     */
    private final IFormView view;
    private final IBillModel model;
    private final String entityName;
    /**
     * Selects which system parameters checkAmountRange reads, AR or AP, and which error text it
     * shows; initKey sets it true for the two AR bill types.
     */
    private boolean isAr = false;

    /**
     * 价税合计原币字段KEY
     */
    private String entry_priceTaxTotalKey = "";
    /**
     * 价税合计本位币字段KEY
     */
    private String entry_priceTaxTotalBaseKey = "";
    /**
     * 表头价税合计原币字段KEY
     */
    private String head_priceTaxTotalKey = "";
    /**
     * 表头价税合计本位币字段KEY
     */
    private String head_priceTaxTotalBaseKey = "";

    /**
     * 构造函数,传入必要的参数,这样就不用每次都传递相同的参数
     *
     * @param view 当前单据的view
     * @param entityName 当前单据实体名称
     */
    public BillIfFxAmtCalculateHandler(IFormView view, String entityName) {
        // The model is cast to IBillModel, so the view must hold a bill model or the constructor
        // throws ClassCastException.
        this.view = view;
        this.model = (IBillModel) view.getModel();
        this.entityName = entityName;
        logger.info("BillIfFxAmtCalculateHandler-entityName : {}", entityName);
        // Must run here, before any calculation: the price-tax total keys start as empty strings
        // and are filled only by initKey.
        initKey(entityName);
    }

    /**
     * 按单据初始化自定义的Key
     *
     * @param entityName 当前单据实体名称
     */
    private void initKey(String entityName) {
        // The AR business bill and the AP business bill use different price-tax total field names.
        // ar_revcfmbill sets only the row original-currency key, and any other entity keeps empty
        // keys with isAr false. A null entityName makes this switch throw NullPointerException.
        switch (entityName) {
            case "ar_busbill":
                isAr = true;
                entry_priceTaxTotalKey = "e_recamount";
                entry_priceTaxTotalBaseKey = "e_reclocalamt";

                head_priceTaxTotalKey = "recamount";
                head_priceTaxTotalBaseKey = "reclocalamt";
                break;
            case "ap_busbill":
                isAr = false;
                entry_priceTaxTotalKey = "e_pricetaxtotal";
                entry_priceTaxTotalBaseKey = "e_pricetaxtotalbase";

                head_priceTaxTotalKey = "pricetaxtotal";
                head_priceTaxTotalBaseKey = "pricetaxtotalbase";
                break;
            case "ar_revcfmbill":
                isAr = true;
                entry_priceTaxTotalKey = "e_pricetaxtotal";
                break;
            default:
                break;
        }
    }

    /**
     * 手工录入原币税额、金额或价税合计后，按汇率重算本位币，并同步更新分录及表头金额
     *
     * @param detailIndex 分录行索引
     * @param key 字段标识：e_tax/e_amount/价税合计字段
     * @param oldValue 字段原值
     * @param e 事件对象
     */
    public void ifFxCalculate(int detailIndex, String key, BigDecimal oldValue, BeforeFieldPostBackEvent e) {
        // 原值为空时默认为0
        if (EmptyUtils.isEmpty(oldValue)) {
            // A missing old value counts as zero, so the later subtraction from the header totals
            // still works.
            oldValue = BigDecimal.ZERO;
        }
        // The posted value is used only when the event exists and carries a non-empty value;
        // otherwise every figure is read from the model.
        boolean flag = e != null && EmptyUtils.isNotEmpty(e.getValue());
        // 变动的字段取新值计算
        BigDecimal e_tax = flag && "e_tax".equals(key) ? new BigDecimal(e.getValue().toString())
                : (BigDecimal)model.getValue("e_tax", detailIndex);
        // Only the edited field takes the posted value. For key "e_amount" with posted "100",
        // e_amount is 100 while e_tax and the price-tax total come from the model. A posted value
        // that is not numeric makes new BigDecimal throw NumberFormatException.
        BigDecimal e_amount = flag && "e_amount".equals(key) ? new BigDecimal(e.getValue().toString())
                : (BigDecimal)model.getValue("e_amount", detailIndex);
        BigDecimal e_priceTaxTotal = flag && entry_priceTaxTotalKey.equals(key)
                ? new BigDecimal(e.getValue().toString())
                : (BigDecimal)model.getValue(entry_priceTaxTotalKey, detailIndex);

        // 1.变动的字段取原值
        BigDecimal oldEntryTax = "e_tax".equals(key) ? oldValue : e_tax;
        // 税额本位币
        BigDecimal oldEntryTaxLocal = (BigDecimal)this.model.getValue("e_taxlocalamt", detailIndex);
        // For the edited field the old value is the one passed in; the other fields are not being
        // edited, so their current values are also their old values.
        BigDecimal oldEntryAmount = "e_amount".equals(key) ? oldValue : e_amount;
        BigDecimal oldEntryAmountLocal = (BigDecimal)this.model.getValue("e_localamt", detailIndex);
        BigDecimal oldEntryPriceTaxTotal = entry_priceTaxTotalKey.equals(key) ? oldValue : e_priceTaxTotal;
        // Local amounts are read now, before reCalculateEntryAmount overwrites them, because the
        // header updates subtract these old values.
        BigDecimal oldEntryPriceTaxTotalLocal = (BigDecimal)this.model.getValue(entry_priceTaxTotalBaseKey, detailIndex);

        // Snapshot of the row's unwritten-off and uninvoiced amounts. reCalculateEntryAmount
        // resets them all, and the header totals are later adjusted by the difference.
        BigDecimal oldEntryUnWoffAmt = (BigDecimal)this.model.getValue("e_unwoffamt", detailIndex);
        BigDecimal oldEntryUnWoffLocAmt = (BigDecimal)this.model.getValue("e_unwofflocamt", detailIndex);
        BigDecimal oldEntryUnWoffNoTaxAmt = (BigDecimal)this.model.getValue("e_unwoffnotaxamt", detailIndex);
        BigDecimal oldEntryUnWoffNoTaxLocAmt = (BigDecimal)this.model.getValue("e_unwoffnotaxlocamt", detailIndex);
        BigDecimal oldEntryUnWoffTax = (BigDecimal)this.model.getValue("e_unwofftax", detailIndex);
        BigDecimal oldEntryUnWoffTaxLocal = (BigDecimal)this.model.getValue("e_unwofftaxlocal", detailIndex);
        BigDecimal oldEntryUnInvoicedAmt = (BigDecimal)this.model.getValue("e_uninvoicedamt", detailIndex);
        BigDecimal oldEntryUnInvoicedLocAmt = (BigDecimal)this.model.getValue("e_uninvoicedlocamt", detailIndex);

        // 2.本位币金额取根据汇率重算
        BigDecimal exchangeRate = (BigDecimal)model.getValue("exchangerate");

        // 3.本位币小数精度
        int localCurrencyPrecison = 2;
        DynamicObject baseCurrency = (DynamicObject)model.getValue("basecurrency");
        // The local currency precision is 2 unless a base currency is set, in which case that
        // currency's amtprecision is used.
        if (!ObjectUtils.isEmpty(baseCurrency)) {
            localCurrencyPrecison = baseCurrency.getInt("amtprecision");
        }

        // 构建外币计算器
        FxCalculator fxCalculator = new FxCalculator(e_tax, e_amount, e_priceTaxTotal, BigDecimal.ZERO,
            (boolean)model.getValue(IS_FX), (boolean)model.getValue(IS_FX_PRICE_TAX_TOTAL),
            "e_tax".equals(key), "e_amount".equals(key), entry_priceTaxTotalKey.equals(key), false);
        String quotation = (String)model.getValue("quotation");

        // An empty quotation, or quotation "1" with a zero exchange rate, falls back to "0" before
        // the local calculator uses it.
        if (StringUtils.isEmpty(quotation) || ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0)) {
            quotation = "0";
        }

        FXPriceLocalCalculator calculator = new FXPriceLocalCalculator(fxCalculator, exchangeRate, localCurrencyPrecison,
            quotation);
        // Produces the foreign and local amount, tax and price-tax total from the edited figures,
        // the rate and the precision; all later writes take their values from this calculator.
        calculator.calculate();

        // 外币录入金额与按单价计算金额的容差校验
        if (!checkAmountRange(calculator, detailIndex, e, key)) {
            // Returns before anything is written, so the row and header keep their previous
            // values; checkAmountRange has already cancelled the event.
            return;
        }

        // 回写分录金额
        reCalculateEntryAmount(detailIndex, calculator.getAmount(), calculator.getAmountLocal(),
            calculator.getPricetaxtotal(), calculator.getPriceTaxTotalLocal(), calculator.getTax(), calculator.getTaxLocal());

        // Re-read from the model after reCalculateEntryAmount wrote them, so these are the new row
        // values.
        BigDecimal newEntryTax = (BigDecimal)this.model.getValue("e_tax", detailIndex);
        BigDecimal newEntryTaxLoc = (BigDecimal)this.model.getValue("e_taxlocalamt", detailIndex);
        BigDecimal newEntryAmount = (BigDecimal)this.model.getValue("e_amount", detailIndex);

        // 同时更新表头的税额、金额、价税合计，需要先减原值，再加新值
        this.model.setValue("tax", ((BigDecimal)this.model.getValue("tax")).subtract(oldEntryTax).add(newEntryTax));
        // Each header total is adjusted by the row's difference. For example, header tax 30, old
        // row tax 10 and new row tax 12 give 30 − 10 + 12 = 32. The local amount adds the
        // calculator's value directly instead of a re-read field.
        this.model.setValue("taxlocamt",
            ((BigDecimal)this.model.getValue("taxlocamt")).subtract(oldEntryTaxLocal).add(newEntryTaxLoc));
        this.model.setValue("amount", ((BigDecimal)this.model.getValue("amount")).subtract(oldEntryAmount).add(newEntryAmount));
        this.model.setValue("localamt",
            ((BigDecimal)this.model.getValue("localamt")).subtract(oldEntryAmountLocal).add(calculator.getAmountLocal()));

        // 表头价税合计=表头价税合计-分录原值价税合计+本次计算后的明细价税合计
        BigDecimal priceTaxTotal =
            ((BigDecimal)this.model.getValue(head_priceTaxTotalKey)).subtract(oldEntryPriceTaxTotal).add(calculator.getPricetaxtotal());
        // 表头价税合计本位币=表头本位币-分录原值本位币+本次计算后的明细本位币
        BigDecimal priceTaxTotalLocal = ((BigDecimal)this.model.getValue(head_priceTaxTotalBaseKey))
            .subtract(oldEntryPriceTaxTotalLocal).add(calculator.getPriceTaxTotalLocal());
        // The header price-tax totals follow the same old-to-new adjustment, using the
        // calculator's new row figures.
        this.model.setValue(head_priceTaxTotalKey, priceTaxTotal);
        this.model.setValue(head_priceTaxTotalBaseKey, priceTaxTotalLocal);

        if ("ar_busbill".equals(this.entityName)) {
            // Set to the whole new header price-tax total, not adjusted by a difference, so for
            // ar_busbill the header unrelated-invoice amount always equals the header total after
            // this edit.
            this.model.setValue(HEAD_UN_RELATE_INV_AMT, priceTaxTotal);
            this.model.setValue(HEAD_UN_RELATE_INV_LOC_AMT, priceTaxTotalLocal);
        }

        // These row fields were just reset by reCalculateEntryAmount; each matching header total
        // below becomes header − old row value + new row value.
        BigDecimal newEntryUnWoffAmt = (BigDecimal)this.model.getValue("e_unwoffamt", detailIndex);
        BigDecimal newEntryUnWoffLocAmt = (BigDecimal)this.model.getValue("e_unwofflocamt", detailIndex);
        BigDecimal newEntryUnWoffNoTaxAmt = (BigDecimal)this.model.getValue("e_unwoffnotaxamt", detailIndex);
        BigDecimal newEntryUnWoffNoTaxLocAmt = (BigDecimal)this.model.getValue("e_unwoffnotaxlocamt", detailIndex);
        BigDecimal newEntryUnWoffTax = (BigDecimal)this.model.getValue("e_unwofftax", detailIndex);
        BigDecimal newEntryUnWoffTaxLocal = (BigDecimal)this.model.getValue("e_unwofftaxlocal", detailIndex);
        BigDecimal newEntryUnInvoicedAmt = (BigDecimal)this.model.getValue("e_uninvoicedamt", detailIndex);
        BigDecimal newEntryUnInvoicedLocAmt = (BigDecimal)this.model.getValue("e_uninvoicedlocamt", detailIndex);
        this.model.setValue("unwoffamt", ((BigDecimal)this.model.getValue("unwoffamt")).subtract(oldEntryUnWoffAmt).add(newEntryUnWoffAmt));
        this.model.setValue("unwofflocamt",
            ((BigDecimal)this.model.getValue("unwofflocamt")).subtract(oldEntryUnWoffLocAmt).add(newEntryUnWoffLocAmt));
        this.model.setValue("unwoffnotaxamt", ((BigDecimal)this.model.getValue("unwoffnotaxamt")).subtract(oldEntryUnWoffNoTaxAmt).add(newEntryUnWoffNoTaxAmt));
        this.model.setValue("unwoffnotaxlocamt", ((BigDecimal)this.model.getValue("unwoffnotaxlocamt")).subtract(oldEntryUnWoffNoTaxLocAmt).add(newEntryUnWoffNoTaxLocAmt));
        this.model.setValue("unwofftax", ((BigDecimal)this.model.getValue("unwofftax")).subtract(oldEntryUnWoffTax).add(newEntryUnWoffTax));
        this.model.setValue("unwofftaxlocal", ((BigDecimal)this.model.getValue("unwofftaxlocal")).subtract(oldEntryUnWoffTaxLocal).add(newEntryUnWoffTaxLocal));
        this.model.setValue("uninvoicedamt", ((BigDecimal)this.model.getValue("uninvoicedamt")).subtract(oldEntryUnInvoicedAmt).add(newEntryUnInvoicedAmt));
        this.model.setValue("uninvoicedlocamt", ((BigDecimal)this.model.getValue("uninvoicedlocamt")).subtract(oldEntryUnInvoicedLocAmt).add(newEntryUnInvoicedLocAmt));
    }

    /**
     * 根据单据的单价、含税金额、不含税金额构建计算器
     *
     * @param detailIndex 分录行索引
     * @param isPresent 是否赠品，为false时取分录的赠品标识
     * @return 已计算的本位币计算器
     */
    private PriceLocalCalculator buildCalculator(int detailIndex, boolean isPresent) {
        // A true argument is kept; a false argument falls back to the row's gift flag.
        // checkAmountRange always passes false, so the row flag decides.
        isPresent = !isPresent ? (boolean)this.model.getValue("e_ispresent", detailIndex) : isPresent;
        boolean includeTax = (boolean)this.model.getValue("isincludetax");
        boolean isPriceTotal = (boolean)this.model.getValue(IS_PRICE_TOTAL);
        BigDecimal qty = (BigDecimal)this.model.getValue("e_quantity", detailIndex);
        BigDecimal taxRate = (BigDecimal)this.model.getValue("e_taxrate", detailIndex);
        String discountMode = (String)this.model.getValue("e_discountmode", detailIndex);
        BigDecimal discountRate = (BigDecimal)this.model.getValue("e_discountrate", detailIndex);
        BigDecimal exchangeRate = (BigDecimal)model.getValue("exchangerate");
        BigDecimal discountAmt = (BigDecimal)this.model.getValue("e_discountamount", detailIndex);
        // 原币精度
        int precision = 2;
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            // Original-currency precision, default 2. The local precision below is taken from the
            // base currency in the same way.
            precision = currency.getInt(AMT_PRECISION);
        }
        // 本位币精度
        int localPrecision = 2;

        DynamicObject baseCurrency = (DynamicObject)model.getValue("basecurrency");
        if (!ObjectUtils.isEmpty(baseCurrency)) {
            localPrecision = baseCurrency.getInt(AMT_PRECISION);
        }

        AbstractPriceCalculator calculator;
        // Picks the calculation base. With tax included, it uses the row price-tax total in
        // price-total mode for non-gift rows, else the tax unit price. Without tax, it uses the
        // row amount in price-total mode for non-gift rows, else the unit price. Gift rows
        // therefore always work from a unit price.
        if (includeTax) {
            if (isPriceTotal && !isPresent) {
                BigDecimal recamount = (BigDecimal)this.model.getValue(entry_priceTaxTotalKey, detailIndex);
                calculator = new PriceTaxTotalCalculator(qty, recamount, taxRate, discountMode, discountRate,
                    precision, BigDecimal.ZERO, discountAmt);
            } else {
                BigDecimal taxUnitPrice = (BigDecimal)this.model.getValue("e_taxunitprice", detailIndex);
                calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate,
                    precision, BigDecimal.ZERO, discountAmt);
            }
        } else {
            if (isPriceTotal && !isPresent) {
                BigDecimal amount = (BigDecimal)this.model.getValue("e_amount", detailIndex);
                calculator =
                    new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
            } else {
                BigDecimal unitPrice = (BigDecimal)this.model.getValue("e_unitprice", detailIndex);
                calculator =
                    new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
            }
        }
        String quotation = (String)model.getValue("quotation");
        // Same quotation fallback as in ifFxCalculate, so both calculators convert to local
        // currency in the same way.
        if (StringUtils.isEmpty(quotation) || ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0)) {
            quotation = "0";
        }
        // 处理计算本位币 （价税合计、金额、税额  本位币 = 原币 * 汇率 ）
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangeRate, localPrecision,
            quotation);
        localCalculator.calculate();
        // Returns the calculator after calculate has run, so its getters hold the price-based
        // figures.
        return localCalculator;
    }

    /**
     * Writes the new figures into row i and resets the row's open balances. The six core amounts
     * are set between beginInit and endInit and then refreshed one by one with updateView. The
     * open-balance fields that follow are set outside that bracket.
     */
    private void reCalculateEntryAmount(int i, BigDecimal amount, BigDecimal amountLocal, BigDecimal priceTaxTotal,
                                        BigDecimal priceTaxTotalLocal, BigDecimal tax, BigDecimal taxLocal) {
        model.beginInit();
        model.setValue("e_tax", tax, i);
        model.setValue("e_taxlocalamt", taxLocal, i);

        model.setValue("e_amount", amount, i);
        model.setValue("e_localamt", amountLocal, i);

        model.setValue(entry_priceTaxTotalKey, priceTaxTotal, i);
        model.setValue(entry_priceTaxTotalBaseKey, priceTaxTotalLocal, i);
        model.endInit();

        view.updateView("e_tax", i);
        view.updateView("e_taxlocalamt", i);

        view.updateView("e_amount", i);
        view.updateView("e_localamt", i);

        view.updateView(entry_priceTaxTotalKey, i);
        view.updateView(entry_priceTaxTotalBaseKey, i);

        // 同时更新明细的未关联发票金额

        if ("ar_busbill".equals(this.entityName)) {
            // For ar_busbill the unconfirmed amount becomes the not-tax amount, and the
            // unrelated-invoice amounts become the price-tax totals.
            this.model.setValue(ENTRY_UN_CONFIRM_AMT, amount, i);
            this.model.setValue(ENTRY_UN_RELATE_INV_AMT, priceTaxTotal, i);
            this.model.setValue(ENTRY_UN_RELATE_INV_LOC_AMT, priceTaxTotalLocal, i);
        }
        // All uninvoiced and unwritten-off row balances are reset to the new full amounts,
        // whatever they held before; ifFxCalculate relies on this when it adjusts the header.
        this.model.setValue("e_uninvoicedamt", priceTaxTotal, i);
        this.model.setValue("e_uninvoicedlocamt", priceTaxTotalLocal, i);
        this.model.setValue("e_uninvnotaxamt", amount, i);
        this.model.setValue("e_uninvnotaxlocalamt", amountLocal, i);
        this.model.setValue("e_unwoffamt", priceTaxTotal, i);
        this.model.setValue("e_unwofflocamt", priceTaxTotalLocal, i);
        this.model.setValue("e_unwoffnotaxamt", amount, i);
        this.model.setValue("e_unwoffnotaxlocamt", amountLocal, i);
		this.model.setValue("e_unwofftax", tax, i);
		this.model.setValue("e_unwofftaxlocal", taxLocal, i);
    }

    /**
     * Returns true when tolerance checking is switched off for the organization (ar_022 or ap_022)
     * or when every difference is within the tolerance. Otherwise it cancels the event, restores
     * the edited cell, shows an error and returns false.
     */
    private boolean checkAmountRange(FXPriceLocalCalculator fxCalculator, int index, BeforeFieldPostBackEvent e, String key) {
        boolean result = true;
        DynamicObject org = (DynamicObject)model.getValue("org");
        boolean isCheck = (isAr
                ? SystemParameterHelper.getARBooleanParam(org.getLong("id"), "ar_022")
                : SystemParameterHelper.getAPBooleanParam(org.getLong("id"), "ap_022"));
        // 开关是否启用判断容差值
        if (!isCheck) {
            return result;
        }
        BigDecimal fxRange = isAr
                ? (BigDecimal)SystemParameterHelper.getARAppParameter(org.getLong("id"), "ar022_condition")
                : (BigDecimal)SystemParameterHelper.getAPAppParameter(org.getLong("id"), "ap022_condition");
        // 容差值为空 则默认为0
        if (fxRange == null) {
            // A missing tolerance counts as zero, so any difference between the two calculations
            // fails the check.
            fxRange = BigDecimal.ZERO;
        }
        // 按单价等重算金额的计算器
        PriceLocalCalculator priceCalculator = buildCalculator(index, false);
        BigDecimal fxTax = fxCalculator.getTax();
        BigDecimal tax = priceCalculator.getTax();
        BigDecimal taxRange = fxTax.subtract(tax).abs();

        BigDecimal fxAmount = fxCalculator.getAmount();
        BigDecimal amount = priceCalculator.getAmount();
        BigDecimal amtRange = fxAmount.subtract(amount).abs();
        
        BigDecimal fxPriceTaxTotal = fxCalculator.getPricetaxtotal();
        BigDecimal priceTaxTotal = priceCalculator.getPricetaxtotal();
        BigDecimal priceTaxTotalRange = fxPriceTaxTotal.subtract(priceTaxTotal).abs();
        // The check fails if any one of the three absolute differences exceeds the tolerance;
        // equal passes. With tolerance 0.05, an amount of 100.03 against 100.00 (difference 0.03)
        // passes, while 100.10 (difference 0.10) fails.
        if (!(fxRange.compareTo(taxRange) < 0 || fxRange.compareTo(amtRange) < 0 || fxRange.compareTo(priceTaxTotalRange) < 0)) {
            return result;
        }
        logger.info("busAr checkAmountRange。fxRange:{}, taxRange:{}, amtRange:{}, priceTaxTotalRange:{}",
                fxRange, taxRange, amtRange, priceTaxTotalRange);

        result = false;
        if (EmptyUtils.isNotEmpty(e)) {
            // Cancelling the postback keeps the model value unchanged, and updateView puts that
            // value back into the edited cell on screen.
            e.setCancel(true);
        }
        view.updateView(key, index);
        // The message shows the bill number and the row number counted from 1 (index + 1), and
        // points the user to the AR or AP parameter that holds the tolerance.
        String errorMsg = isAr ? String.format(ResManager.loadKDString("单据（编号：%1$s）明细第%2$s行，调整金额超出微调容差范围，请修改调整金额或前往“系统参数>应收”设置“微调容差范围”。",
                        "BillIfFxAmtCalculateHandler_01", "fi-arapcommon", new Object[0]), model.getValue("billno"), index + 1)
                : String.format(ResManager.loadKDString("单据（编号：%1$s）明细第%2$s行，调整金额超出微调容差范围，请修改调整金额或前往“系统参数>应付”设置“微调容差范围”。",
                        "BillIfFxAmtCalculateHandler_02", "fi-arapcommon", new Object[0]), model.getValue("billno"), index + 1);
        view.showErrorNotification(errorMsg);
        return result;
    }
}
