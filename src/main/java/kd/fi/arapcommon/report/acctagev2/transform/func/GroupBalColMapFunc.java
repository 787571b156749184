/*
 * Copies each balance amount of a row into the balance columns of the aging groups that its
 * comparedate matches, relative to the report's query date. The constructor reads the shown
 * quantity columns, the group list and the query date from the report context and resolves all
 * column positions once. map then writes into the same row, so the output layout equals the input
 * layout.
 */
package kd.fi.arapcommon.report.acctagev2.transform.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.util.TransformUtil;
import kd.fi.arapcommon.report.acctage.AcctageGroup;
import kd.fi.arapcommon.report.acctage.AcctageHelper;
import kd.fi.arapcommon.report.acctagev2.AcctageParam;

import org.apache.commons.lang3.StringUtils;

public class GroupBalColMapFunc extends MapFunction {
    private static final long serialVersionUID = 6680303490668190214L;
    private RowMeta rowMeta;
    private Map<String, Integer> indexs;
    private Set<String> showQtyCols;
    private List<AcctageGroup> groups;
    private Date queryDate;

    public GroupBalColMapFunc(RowMeta rowMeta, ReportDataCtx ctx){
        this.rowMeta = rowMeta;
        this.showQtyCols = ctx.getShowQtyCols();
        AcctageParam reportParam = (AcctageParam) ctx.getParam(AcctageParam.class.getName());
        this.groups = reportParam.getGroups();
        this.queryDate = reportParam.getQueryDate();

        buildIndexs();
    }
    /**
     * Positions cover comparedate, every shown column and each per-group balance column that
     * AcctageHelper derives from them, so map can find any group field by name.
     */
    private void buildIndexs(){
        indexs = new HashMap<>(8);
        List<String> cols = new ArrayList<>(8);
        cols.add("comparedate");
        cols.addAll(showQtyCols);
        cols.addAll(AcctageHelper.getBalanceGroupCols(showQtyCols, groups));
        indexs = TransformUtil.buildIndexs(rowMeta, cols);
    }
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * 根据 “余额组分类" 及 "比较时间" 将各余额列值分配到合适的组内
     */
    @Override
    public RowX map(RowX row) {
        Date compareDate = row.getDate(indexs.get("comparedate"));
        for (String sumNumCol : showQtyCols) {
            // Only shown columns whose name contains "balance" are distributed; the others are
            // left as read.
            if (StringUtils.contains(sumNumCol, "balance")) {
                BigDecimal amt = row.getBigDecimal(indexs.get(sumNumCol));
                // The first matching group gets the amount and the loop goes on; the second match
                // also gets it and then the loop stops, so at most two groups receive the amount
                // for each balance column.
                int i = 0;
                for (AcctageGroup group : groups) {
                    if (AcctageHelper.match(group, queryDate, compareDate)) {
                        String balanceField = AcctageHelper.getAmountFieldName(group, sumNumCol);
                        int index = indexs.get(balanceField);
                        row.set(index, amt);
                        if (i != 0) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return row;
    }
}
