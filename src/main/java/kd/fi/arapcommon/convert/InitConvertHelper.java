/*
 * Completes a converted receivable or payable bill from its org's initial settings (ap_init or
 * ar_init): the init's standard currency becomes the bill's base currency and its exchange rate
 * table the bill's, and the bill records the source entity it was converted from. All of this
 * happens in the constructor, since ArApConvertPlugin does not keep the instance. An org without
 * an init record leaves those fields as converted. checkExRate refuses a converted bill whose
 * currency differs from its base currency but that carries no exchange rate; a bill in its base
 * currency gets the rate 1.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 转换生成单据按期初设置补全
 */
public class InitConvertHelper {

    public InitConvertHelper(DynamicObject org, String initEntityNumber, DynamicObject bill, String srcMainTypeName) {
        if (bill.containsProperty("sourcebilltype")) {
            bill.set("sourcebilltype", srcMainTypeName);
        }
        DynamicObject init = BusinessDataServiceHelper.loadSingle(initEntityNumber, "id,standardcurrency,exratetable",
                new QFilter[]{new QFilter("org", "=", org.getPkValue())});
        if (init == null) {
            return;
        }
        if (bill.containsProperty("basecurrency") && init.getDynamicObject("standardcurrency") != null) {
            bill.set("basecurrency", init.getDynamicObject("standardcurrency"));
        }
        if (bill.containsProperty("exratetable") && init.getDynamicObject("exratetable") != null) {
            bill.set("exratetable", init.getDynamicObject("exratetable"));
        }
    }

    /**
     * 校验转换生成单据的汇率
     */
    public static void checkExRate(ConvertRuleElement rule, DynamicObject bill) {
        if (!bill.containsProperty("exchangerate") || !bill.containsProperty("currency") || !bill.containsProperty("basecurrency")) {
            return;
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        if (currency != null && baseCurrency != null && currency.getPkValue().equals(baseCurrency.getPkValue())) {
            bill.set("exchangerate", BigDecimal.ONE);
            return;
        }
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) <= 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("转换规则%1$s生成的单据没有汇率，请检查汇率的字段映射。",
                    "InitConvertHelper_0", "fi-arapcommon"), rule == null ? "" : rule.getId()));
        }
    }
}
