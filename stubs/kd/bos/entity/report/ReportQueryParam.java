/* Stand-in for the ERP platform: the query a report ran to get its rows; the callers only pass it on. */
package kd.bos.entity.report;

public class ReportQueryParam {
}
