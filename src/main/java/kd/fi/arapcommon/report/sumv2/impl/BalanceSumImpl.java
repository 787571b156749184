/*
 * The balance block (ap_newbalance, ar_balance) of the summary report: its rows are the opening
 * balances entered when the ledger began, to which the journals since are added (JournalSumImpl),
 * so every balance row dated before the report's start date counts as opening balance. Its amount
 * fields are balances (finbalance, busbalance, precasbalance and their local-currency fields),
 * mapped here onto the report's amount columns.
 */
package kd.fi.arapcommon.report.sumv2.impl;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.fi.arapcommon.vo.SumRptParam;

public class BalanceSumImpl {

    private static final String[] AMOUNT_KINDS = {"fin", "bus", "precas"};

    private final SumRptParam param;

    public BalanceSumImpl(SumRptParam param) {
        this.param = param;
    }

    public void modifyBlock(SrcBlockConf blockConf) {
        Map<String, String> colMap = blockConf.getRepoColFullSrcColMap();
        for (String kind : AMOUNT_KINDS) {
            colMap.put(kind + "amount", kind + "balance");
            colMap.put("local" + kind + "amount", "local" + kind + "balance");
        }
        if (param.getStartDate() != null) {
            blockConf.getDataFs().add(new QFilter("bizdate", "<", param.getStartDate()));
        }
    }
}
