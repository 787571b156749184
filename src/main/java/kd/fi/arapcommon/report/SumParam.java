/*
 * One level of a grouped summary for DataSetUtils: the fields to group by, the fields to sum, the
 * sum type and the sumlevel value stamped on the summary rows. Raw rows carry sumlevel 0 and
 * summary rows 1. A RAW summary keeps only the grouped, summed and sumlevel columns; any other
 * type is reshaped to the raw column layout so that it can be unioned with the raw rows, and TOTAL
 * is summed over all rows through a constant group field.
 */
package kd.fi.arapcommon.report;

import java.util.ArrayList;
import java.util.List;

public class SumParam {

    // 汇总行的 sumlevel，原始行为 0
    private static final int SUM_LEVEL = 1;

    public enum SumType {
        RAW, // 汇总结果只保留分组、汇总字段
        TOTAL // 总计
    }

    private final SumType sumType;
    private List<String> groupByFields = new ArrayList<>();
    private List<String> summaryFields = new ArrayList<>();

    public SumParam(SumType sumType) {
        this.sumType = sumType;
    }

    public SumType getSumType() {
        return sumType;
    }

    public int getSumLevel() {
        return SUM_LEVEL;
    }

    public List<String> getGroupByFields() {
        return groupByFields;
    }

    /**
     * Copies the list, so a fixed-size or immutable list from the caller may be passed.
     */
    public void setGroupByFields(List<String> groupByFields) {
        this.groupByFields = groupByFields == null ? new ArrayList<>() : new ArrayList<>(groupByFields);
    }

    public void addGroupByField(String field) {
        groupByFields.add(field);
    }

    public List<String> getSummaryFields() {
        return summaryFields;
    }

    public void setSummaryFields(List<String> summaryFields) {
        this.summaryFields = summaryFields == null ? new ArrayList<>() : new ArrayList<>(summaryFields);
    }
}
