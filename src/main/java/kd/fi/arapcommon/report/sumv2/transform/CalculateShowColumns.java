/*
 * Works out the summary report's shown amount columns on each row of the journal and balance
 * blocks put together. A row's amount is its finance, business and pre-collection amounts added
 * (finamount, busamount, precasamount; the local-currency columns from their "local" fields). A row
 * dated before the report's start date (every balance row) is opening balance; a later one is an
 * increase when positive and a decrease (as a positive figure) when negative. So initbalance is
 * the opening amount, addamount the increase, reduceamount the decrease and balance the amount
 * itself, which sums up to opening + increase - decrease. Shown columns the rows already hold are
 * left as read; the others are added after the read columns.
 */
package kd.fi.arapcommon.report.sumv2.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.arapcommon.vo.SumRptParam;

public class CalculateShowColumns implements IDataXTransform {

    private final ReportDataCtx ctx;

    public CalculateShowColumns(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        SumRptParam param = (SumRptParam) ctx.getParam(SumRptParam.class.getName());
        return srcData.map(new ShowColumnsMapFunc(srcData.getRowMeta(), new ArrayList<>(ctx.getShowQtyCols()),
                param.getStartDate()));
    }

    private static class ShowColumnsMapFunc extends MapFunction {
        private static final long serialVersionUID = 1L;
        private static final String[] AMOUNT_COLS = {"finamount", "busamount", "precasamount"};

        private final List<String> srcCols;
        private final List<String> showCols;
        private final Date startDate;
        private final RowMeta resultMeta;

        ShowColumnsMapFunc(RowMeta srcMeta, List<String> showCols, Date startDate) {
            this.srcCols = Arrays.asList(srcMeta.getFieldNames());
            this.showCols = showCols;
            this.startDate = startDate;
            List<Field> fields = new ArrayList<>();
            for (String col : srcCols) {
                fields.add(new Field(col, DataType.AnyType));
            }
            for (String col : showCols) {
                if (!srcCols.contains(col)) {
                    fields.add(new Field(col, DataType.BigDecimalType));
                }
            }
            this.resultMeta = new RowMeta(fields.toArray(new Field[0]));
        }

        @Override
        public RowMeta getResultRowMeta() {
            return resultMeta;
        }

        @Override
        public RowX map(RowX row) {
            Object[] values = new Object[resultMeta.getFieldCount()];
            for (int i = 0; i < srcCols.size(); i++) {
                values[i] = row.get(i);
            }
            Date bizDate = srcCols.contains("bizdate") ? row.getDate(srcCols.indexOf("bizdate")) : null;
            boolean opening = startDate != null && bizDate != null && bizDate.before(startDate);
            BigDecimal amount = amount(row, "");
            BigDecimal localAmount = amount(row, "local");
            List<String> names = Arrays.asList(resultMeta.getFieldNames());
            for (String col : showCols) {
                if (srcCols.contains(col)) {
                    continue;
                }
                boolean local = col.startsWith("local");
                BigDecimal amt = local ? localAmount : amount;
                String kind = local ? col.substring("local".length()) : col;
                BigDecimal value = BigDecimal.ZERO;
                if ("initbalance".equals(kind)) {
                    value = opening ? amt : BigDecimal.ZERO;
                } else if ("addamount".equals(kind)) {
                    value = !opening && amt.signum() > 0 ? amt : BigDecimal.ZERO;
                } else if ("reduceamount".equals(kind)) {
                    value = !opening && amt.signum() < 0 ? amt.negate() : BigDecimal.ZERO;
                } else if ("balance".equals(kind)) {
                    value = amt;
                }
                values[names.indexOf(col)] = value;
            }
            return new RowX(values);
        }

        private BigDecimal amount(RowX row, String prefix) {
            BigDecimal sum = BigDecimal.ZERO;
            for (String col : AMOUNT_COLS) {
                int index = srcCols.indexOf(prefix + col);
                if (index >= 0 && row.getBigDecimal(index) != null) {
                    sum = sum.add(row.getBigDecimal(index));
                }
            }
            return sum;
        }
    }
}
