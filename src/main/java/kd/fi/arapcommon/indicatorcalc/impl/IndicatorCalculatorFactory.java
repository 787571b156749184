/*
 * Maps an indicator code to a new calculator instance, choosing both the calculator class and its
 * period type from the code. Codes ending in _y get IndicatorTypeEnum.TYPE_YEAR, codes ending in
 * _m get TYPE_MONTH, and the two periodInformation codes get NO_TYPE. Each call builds a fresh
 * instance that carries the original code. Some calculators read that code again, for example
 * DocsTimelinessCal to choose count or percentage output.
 */
package kd.fi.arapcommon.indicatorcalc.impl;

import kd.fi.arapcommon.indicatorcalc.IndicatorCalculateService;
import kd.fi.arapcommon.indicatorcalc.consts.IndicatorTypeEnum;

/**
 * 指标计算服务工厂
 */
public class IndicatorCalculatorFactory {
    /**
     *
     * @param indicatorCode 指标编码
     * @return 指标计算服务，未匹配的指标编码返回 null
     */
    public static IndicatorCalculateService getCalculate(String indicatorCode) {
        // A null indicatorCode throws NullPointerException from the String switch. Any code not
        // listed, including one that differs only in case, reaches default and returns null, so
        // callers must check the result.
        switch (indicatorCode) {
            //入账及时率（创建 => 业务）
            case "docs_timeliness_sq_invoicear_y":
            // The sq codes share DocsTimelinessCal with the plain timeliness codes. Whether the
            // output is a count or a percentage is decided inside that class from the code, not
            // here.
            case "docs_timeliness_sq_invoiceap_y":
            case "docs_timeliness_invoicear_y":
            case "docs_timeliness_invoiceap_y":
            case "docs_timeliness_sq_payrequest_y":
            case "docs_timeliness_payrequest_y":
                return new DocsTimelinessCal(indicatorCode, IndicatorTypeEnum.TYPE_YEAR);
            case "docs_timeliness_sq_invoicear_m":
            case "docs_timeliness_sq_invoiceap_m":
            case "docs_timeliness_invoicear_m":
            case "docs_timeliness_invoiceap_m":
            case "docs_timeliness_sq_payrequest_m":
            case "docs_timeliness_payrequest_m":
                return new DocsTimelinessCal(indicatorCode, IndicatorTypeEnum.TYPE_MONTH);
            //单据入账平均时长
            case "docs_timeliness_suptime_invoicear_y":
            case "docs_timeliness_suptime_invoiceap_y":
            case "docs_timeliness_suptime_payrequest_y":
                // Average-delay codes for AR invoices, AP invoices and payment requests all share
                // DocsTimeLinessSupTimeCal, differing only in period type.
                return new DocsTimeLinessSupTimeCal(indicatorCode, IndicatorTypeEnum.TYPE_YEAR);
            case "docs_timeliness_suptime_invoicear_m":
            case "docs_timeliness_suptime_invoiceap_m":
            case "docs_timeliness_suptime_payrequest_m":
                return new DocsTimeLinessSupTimeCal(indicatorCode, IndicatorTypeEnum.TYPE_MONTH);
            //发货单到开票及时率
            case "sd_deliverytoinvoice_y":
                return new DelivertyToInvoiceTimelinessCal(indicatorCode, IndicatorTypeEnum.TYPE_YEAR);
            case "sd_deliverytoinvoice_m":
                return new DelivertyToInvoiceTimelinessCal(indicatorCode, IndicatorTypeEnum.TYPE_MONTH);
            //审批及时率
            case "approval_timeliness_invoicear_y":
            case "approval_timeliness_invoiceap_y":
            case "approval_timeliness_payrequest_y":
                return new AuditTimelinessCal(indicatorCode, IndicatorTypeEnum.TYPE_YEAR);
            case "approval_timeliness_invoicear_m":
            case "approval_timeliness_invoiceap_m":
            case "approval_timeliness_payrequest_m":
                return new AuditTimelinessCal(indicatorCode, IndicatorTypeEnum.TYPE_MONTH);
            // The docs_cr_source codes return a count of bills that have a source. The docs_cr
            // codes further down return a percentage through DocsConversionRateCal instead.
            case "docs_cr_source_invoicear_y":
            case "docs_cr_source_invoiceap_y":
                return new DocsExistSourceBillCal(indicatorCode, IndicatorTypeEnum.TYPE_YEAR);
            case "docs_cr_source_invoicear_m":
            case "docs_cr_source_invoiceap_m":
                return new DocsExistSourceBillCal(indicatorCode, IndicatorTypeEnum.TYPE_MONTH);
            case "docs_add_invoicear_y":
            case "docs_add_invoiceap_y":
            case "docs_add_payrequest_y":
                return new DocsAddBillCal(indicatorCode, IndicatorTypeEnum.TYPE_YEAR);
            case "docs_add_invoicear_m":
            case "docs_add_invoiceap_m":
            case "docs_add_payrequest_m":
                return new DocsAddBillCal(indicatorCode, IndicatorTypeEnum.TYPE_MONTH);
            case "ar_periodInformation":
            case "ap_periodInformation":
                // Period information has no year or month variant, so it is built with NO_TYPE.
                return new PeriodInformationCal(indicatorCode, IndicatorTypeEnum.NO_TYPE);
            case "docs_cr_invoicear_y":
            case "docs_cr_invoiceap_y":
                // Only AR and AP invoice codes map here; there is no payment request variant of
                // the conversion rate.
                return new DocsConversionRateCal(indicatorCode, IndicatorTypeEnum.TYPE_YEAR);
            case "docs_cr_invoicear_m":
            case "docs_cr_invoiceap_m":
                return new DocsConversionRateCal(indicatorCode, IndicatorTypeEnum.TYPE_MONTH);
            case "ar_reverseclosing_y":
            case "ap_reverseclosing_y":
                return new ReverseCloseCal(indicatorCode, IndicatorTypeEnum.TYPE_YEAR);
            case "ar_reverseclosing_m":
            case "ap_reverseclosing_m":
                return new ReverseCloseCal(indicatorCode, IndicatorTypeEnum.TYPE_MONTH);
            // Returning null rather than throwing leaves handling of an unknown code to the
            // caller.
            default:
                return null;
        }
    }
}
