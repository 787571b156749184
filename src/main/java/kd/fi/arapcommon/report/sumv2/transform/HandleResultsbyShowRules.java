/*
 * Keeps the summed rows of the summary report that its chosen show rule shows: every row (the
 * default), the rows with any shown amount not zero, or the rows whose closing balance (the
 * balance column, and localbalance when shown) is not zero.
 */
package kd.fi.arapcommon.report.sumv2.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.arapcommon.vo.SumRptParam;

public class HandleResultsbyShowRules implements IDataXTransform {

    private final ReportDataCtx ctx;

    public HandleResultsbyShowRules(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        SumRptParam param = (SumRptParam) ctx.getParam(SumRptParam.class.getName());
        // The show rule decides which columns are checked: SHOW_NOT_ZERO checks every shown amount
        // column, and SHOW_BALANCE_NOT_ZERO checks only balance and localbalance, and only when
        // they are shown.
        String rule = param.getShowRule();
        List<String> checkCols = new ArrayList<>(8);
        if (SumRptParam.SHOW_NOT_ZERO.equals(rule)) {
            checkCols.addAll(ctx.getShowQtyCols());
        } else if (SumRptParam.SHOW_BALANCE_NOT_ZERO.equals(rule)) {
            for (String col : ctx.getShowQtyCols()) {
                if ("balance".equals(col) || "localbalance".equals(col)) {
                    checkCols.add(col);
                }
            }
        } else {
            // Any other rule, null included, passes the rows through untouched, with no reduce
            // step.
            return srcData;
        }
        return srcData.reduceGroup(new ShowRuleReduceFunc(srcData.getRowMeta(), checkCols));
    }

    private static class ShowRuleReduceFunc extends GroupReduceFunction {
        private static final long serialVersionUID = 1L;

        private final RowMeta rowMeta;
        private final List<Integer> checkIndexs = new ArrayList<>(8);

        ShowRuleReduceFunc(RowMeta rowMeta, List<String> checkCols) {
            this.rowMeta = rowMeta;
            List<String> names = Arrays.asList(rowMeta.getFieldNames());
            for (String col : checkCols) {
                // A check column the rows do not hold is skipped. If none remain, checkIndexs is
                // empty and reduce keeps no row at all.
                if (names.contains(col)) {
                    checkIndexs.add(names.indexOf(col));
                }
            }
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }

        @Override
        public void reduce(Iterable<RowX> rows, Collector collector) {
            for (RowX row : rows) {
                // A null or zero value does not keep the row. For example, with balance 0 and
                // localbalance 5 the row is still kept.
                for (int index : checkIndexs) {
                    BigDecimal amt = row.getBigDecimal(index);
                    if (amt != null && amt.signum() != 0) {
                        collector.collect(row);
                        // Stops at the first non-zero column, so a row with several non-zero
                        // columns is collected once, not once per column.
                        break;
                    }
                }
            }
        }
    }
}
