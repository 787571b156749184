/*
 * Splits a tax-inclusive total into its tax and net amounts.
 */
package kd.fi.arapcommon.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 *
 *功能说明：金额拆分工具类
 */
public class TransferAmtAllocateUtils {
    private TransferAmtAllocateUtils(){}

    /**
     * 根据价税合计计算税额
     * @param priceTaxTotal 价税合计
     * @param taxRate 税率
     * @param precision 金额精度
     * @return 税额
     */
    public static BigDecimal calculateTax(BigDecimal priceTaxTotal, BigDecimal taxRate, int precision){
        if(priceTaxTotal == null || priceTaxTotal.compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP);
        }
        // Tax = total × rate ÷ (1 + rate), with rate given as a fraction; e.g. total 113, rate
        // 0.13, precision 2: 14.69 ÷ 1.13 = 13.00.
        return priceTaxTotal.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_UP);
    }

    /**
     * 根据价税合计和税额计算金额
     * @param priceTaxTotal 价税合计
     * @param tax 税额
     * @return 金额
     */
    public static BigDecimal calculateAmount(BigDecimal priceTaxTotal, BigDecimal tax){
        if(priceTaxTotal == null){
            return BigDecimal.ZERO;
        }
        // Net = total minus tax, with a null tax taken as zero, e.g. 113 − 13.00 = 100.00; a null
        // total yields an unscaled zero.
        return  priceTaxTotal.subtract(tax != null ? tax : BigDecimal.ZERO);
    }
}
