/*
 * The journal block (ap_journal, ar_journal) of the summary report: every movement booked up to the
 * report's end date counts; those before its start date make up the opening balance (see
 * CalculateShowColumns). The journal's amount fields have the report's column names, so the
 * block's column mapping is left as it is.
 */
package kd.fi.arapcommon.report.sumv2.impl;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.fi.arapcommon.vo.SumRptParam;

public class JournalSumImpl {

    private final SumRptParam param;

    public JournalSumImpl(SumRptParam param) {
        this.param = param;
    }

    public void modifyBlock(SrcBlockConf blockConf) {
        if (param.getEndDate() != null) {
            blockConf.getDataFs().add(new QFilter("bizdate", "<=", param.getEndDate()));
        }
    }
}
