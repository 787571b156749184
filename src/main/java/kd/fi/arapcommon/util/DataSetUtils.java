/*
 * Builds grouped subtotal and grand-total rows over kd.bos.algo DataSets and merges them with the
 * raw rows for report output. The single-SumParam sum does the core work: it groups by the param's
 * fields, sums the summary fields and stamps a sumlevel column. For non-RAW types it then reshapes
 * the result to the raw column layout, with NULL in the other columns, so the rows can be unioned.
 * The other overloads add the helper columns israwrow (constant 1) and sumlevel (constant 0)
 * before calling it, or chain several params so that a RAW result feeds the next one.
 */
package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.impl.ORMUtil;
import kd.fi.arapcommon.report.SingleValAggFunction;
import kd.fi.arapcommon.report.SumParam;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 使用DataSet得提供的聚合进行分组汇总
 *
 */
public class DataSetUtils {
    /**
     * @param rawDataSet 原数据
     * @return 带有总计行的dataset
     */
    public static DataSet totalSum(DataSet rawDataSet, List<String> summaryFields) {
        // israwrow gives every raw row the same value, so grouping by it yields one row over the
        // whole data set, and sumlevel 0 marks raw rows apart from summary rows.
        rawDataSet = rawDataSet.addField("1", "israwrow").addField("0", "sumlevel");
        SumParam sumParam = new SumParam(SumParam.SumType.TOTAL);
        sumParam.addGroupByField("israwrow");
        sumParam.setSummaryFields(summaryFields);
        // TOTAL is not RAW, so the summary keeps the raw column layout and the union below lines
        // up by position.
        DataSet sum = sum(rawDataSet, sumParam);
        return rawDataSet.union(sum).orderBy(sumParam.getGroupByFields().toArray(new String[0]));
    }

    /**
     * 按照sumType进行汇总
     * 当 sumType 为 SumType.TOTAL 时 会给原始table增加一个israwrow字段，固定值为1，并按该字段汇总
     * @param rawDataSet 原始数据
     * @param sumParam 汇总条件
     * @param autoUnion 是否将汇总结果合并到原始数据中
     * @return 聚合结果
     */
    public static DataSet sum(DataSet rawDataSet, SumParam sumParam, boolean autoUnion) {
        if (SumParam.SumType.TOTAL == sumParam.getSumType()) {
            // For TOTAL the param's group-by fields are replaced by israwrow, which changes the
            // caller's sumParam as a side effect.
            rawDataSet = rawDataSet.addField("1", "israwrow");
            sumParam.setGroupByFields(Collections.singletonList("israwrow"));
        }
        if (autoUnion) {
            // Raw rows get sumlevel 0 only when they are to be unioned, so both sides then carry
            // that column.
            rawDataSet = rawDataSet.addField("0", "sumlevel");
        }
        DataSet sum = sum(rawDataSet, sumParam);
        if (SumParam.SumType.TOTAL == sumParam.getSumType()) {
            // The helper israwrow column is dropped from the summary and the raw rows before they
            // are returned or unioned.
            sum = sum.removeFields(new String[]{"israwrow"});
            rawDataSet = rawDataSet.removeFields(new String[]{"israwrow"});
        }
        if (autoUnion) {
            return rawDataSet.union(sum);
        }
        return sum;
    }

    /**
     * 一次性多个分组汇总
     * 总计按给原始数据添加的israwrow字段分组汇总
     *
     * @param rawDataSet 原始数据
     * @param sumParam 分组汇总条件
     * @param totalSumParam 总计汇总条件
     * @return 原始数据、分组汇总结果和总计结果的合并
     */
    public static DataSet sum(DataSet rawDataSet, SumParam sumParam, SumParam totalSumParam) {
        // 给原始数据添加一个可用分组字段
        rawDataSet = rawDataSet.addField("1", "israwrow").addField("0", "sumlevel");
        // totalSumParam's group-by fields are replaced by israwrow, so its result is one row over
        // all raw rows.
        totalSumParam.setGroupByFields(Collections.singletonList("israwrow"));
        DataSet sum = sum(rawDataSet, sumParam);
        DataSet totalSum = sum(rawDataSet, totalSumParam);
        // Rows come out as raw rows, then group subtotals, then the grand total, with no sort
        // applied.
        return rawDataSet.union(sum).union(totalSum);
    }

    /**
     * 一次性多个分组汇总
     * @param rawDataSet 原始数据
     * @param sumParams 聚合参数
     * @return 聚合后的DataSet
     */
    @SdkDeprecated
    public static DataSet sum(DataSet rawDataSet, List<SumParam> sumParams) {
        // result starts as the raw data, so each level's rows are appended to it; the null branch
        // below only runs for a null rawDataSet.
        DataSet result = rawDataSet;
        // 当前聚合的原始数据集
        DataSet statisticalDataSet = rawDataSet;
        for (SumParam sumParam : sumParams) {
            if (sumParam == null) {
                continue;
            }
            DataSet sum = sum(statisticalDataSet, sumParam);
            if (sumParam.getSumType() == SumParam.SumType.RAW) {
                // A RAW level's output, which holds only group-by fields, sums and sumlevel,
                // becomes the input of later levels, so a later total sums those subtotals instead
                // of the raw rows.
                statisticalDataSet = sum;
            }
            if (result != null) {
                // The whole accumulated result is re-sorted after each union by that level's
                // group-by fields, so the last level's fields decide the final order.
                result = result.union(sum).orderBy(sumParam.getGroupByFields().toArray(new String[0]));
            } else {
                result = sum;
            }
        }
        return result;
    }

    /**
     * 按照sumType进行汇总 自动按 sumlevel 分类
     * @param rawDataSet 原始数据
     * @param sumParam 汇总条件
     * @return 聚合结果
     */
    @SdkDeprecated
    public static DataSet sum(DataSet rawDataSet, SumParam sumParam) {
        List<String> groupByFields = sumParam.getGroupByFields();
        List<String> summaryFields = sumParam.getSummaryFields();
        // Example: raw fields org, amount and remark, with group-by org and summary amount, give
        // one row per org with amount summed.
        GroupbyDataSet groupbyDataSet = rawDataSet.groupBy(groupByFields.toArray(new String[0]));
        for (String sumField : summaryFields) {
            groupbyDataSet = groupbyDataSet.sum(sumField);
        }
        DataSet finish = groupbyDataSet.finish();
        // sumlevel is a constant taken from the param, so every row of one call shares the same
        // level.
        finish = finish.addField(String.valueOf(sumParam.getSumLevel()), "sumlevel");
        if (sumParam.getSumType() == SumParam.SumType.RAW) {
            return finish;
        }
        // 指定字段为空
        List<String> selectFields = new LinkedList<>();
        // For non-RAW types each raw column is kept by name if it is grouped, summed or sumlevel,
        // and is otherwise replaced by NULL under its own name; the example above selects
        // "org,amount,NULL as remark,sumlevel".
        Field[] fields = rawDataSet.getRowMeta().getFields();
        for (Field f : fields) {
            if (groupByFields.contains(f.getName()) || summaryFields.contains(f.getName()) || "sumlevel".equals(f.getName())) {
                selectFields.add(f.getName());
            } else {
                selectFields.add("NULL as " + f.getName());
            }
        }
        // When the raw data has no sumlevel column, it is appended last, so the summary then has
        // one column more than the raw data.
        if (!selectFields.contains("sumlevel")) {
            selectFields.add("sumlevel");
        }
        return finish.select(String.join(",", selectFields));
    }

    /**
     * 一次性多个分组 可选择留下所有字段的某一行
     * @param rawDataSet 原始数据
     * @param sumParams 聚合参数
     * @return 聚合后的DataSet
     */
    @SdkDeprecated
    public static DataSet sumAndSelectField(DataSet rawDataSet, List<SumParam> sumParams) {
        DataSet result = rawDataSet;
        // 当前聚合的原始数据集
        DataSet statisticalDataSet = rawDataSet;
        for (SumParam sumParam : sumParams) {
            if (sumParam == null) {
                continue;
            }
            DataSet sum = sumAndSelectField(statisticalDataSet, sumParam);
            if (sumParam.getSumType() == SumParam.SumType.RAW) {
                statisticalDataSet = sum;
            }
            if (result != null) {
                result = result.union(sum).orderBy(sumParam.getGroupByFields().toArray(new String[0]));
            } else {
                result = sum;
            }
        }
        return result;
    }

    /**
     * 按照sumType进行汇总  保留所有字段
     * @param rawDataSet 原始数据
     * @param sumParam 汇总条件
     * @return 聚合结果
     */
    @SdkDeprecated
    public static DataSet sumAndSelectField(DataSet rawDataSet, SumParam sumParam) {
        List<String> groupByFields = sumParam.getGroupByFields();
        List<String> summaryFields = sumParam.getSummaryFields();
        GroupbyDataSet groupbyDataSet = rawDataSet.groupBy(groupByFields.toArray(new String[0]));
        for (String sumField : summaryFields) {
            groupbyDataSet = groupbyDataSet.sum(sumField);
        }
        List<String> ignoreFields = new ArrayList<>();
        ignoreFields.addAll(groupByFields);
        ignoreFields.addAll(summaryFields);
        //忽略已经分组的字段和汇总的字段  取剩余字段的第一个值
        List<String> selectedFields = getSelectedFields(rawDataSet, ignoreFields.toArray(new String[0]));
        for (String field : selectedFields) {
            // Each remaining column is passed as both the source and the output name, so it keeps
            // its name in the grouped result.
            groupbyDataSet.agg(new SingleValAggFunction<>(DataType.AnyType),field,field);
        }
        DataSet finish = groupbyDataSet.finish();
        finish = finish.addField(String.valueOf(sumParam.getSumLevel()), "sumlevel");
        // Only the RAW case returns these single-value columns; other types go through the same
        // NULL reshaping as sum.
        if (sumParam.getSumType() == SumParam.SumType.RAW) {
            return finish;
        }
        // 指定字段为空
        List<String> selectFields = new LinkedList<>();
        Field[] fields = rawDataSet.getRowMeta().getFields();
        for (Field f : fields) {
            if (groupByFields.contains(f.getName()) || summaryFields.contains(f.getName()) || "sumlevel".equals(f.getName())) {
                selectFields.add(f.getName());
            } else {
                selectFields.add("NULL as " + f.getName());
            }
        }
        if (!selectFields.contains("sumlevel")) {
            selectFields.add("sumlevel");
        }
        return finish.select(String.join(",", selectFields));
    }

    /**
     * 合并两个DataSet
     *
     * @param ds1 结果
     * @param ds2 结果
     * @return 合并结果
     */
    @SdkDeprecated
    public static DataSet union(DataSet ds1, DataSet ds2) {
        List<String> fields1 = getSelectedFields(ds1);
        List<String> fields2 = getSelectedFields(ds2);
        // When every column of ds2 also exists in ds1, ds2 is re-selected with ds1's column list,
        // NULL under the name of each column ds2 lacks, so the union matches columns by position in
        // ds1's order; otherwise ds2 is unioned as it is.
        if (fields1.containsAll(fields2)) {
            List<String> selectFields = new LinkedList<>();
            for (String f : fields1) {
                selectFields.add(fields2.contains(f) ? f : "NULL as " + f);
            }
            ds2 = ds2.select(selectFields.toArray(new String[0]));
        }
        return ds1.union(ds2);
    }

    /**
     * 获取最后要筛选得字段
     *
     * @param dataSet 数据
     * @param ignoreFields 要忽略选择得字段
     * @return 要筛选的字段
     */
    @SdkDeprecated
    public static List<String> getSelectedFields(DataSet dataSet, String... ignoreFields) {
        // Names come back in data-set order, and with no ignore names every column is returned;
        // ignore matching ignores case, so "Amount" skips a column named "amount".
        Field[] fields = dataSet.getRowMeta().getFields();
        List<String> leftSelectedFields = new ArrayList<>();
        for (Field f : fields) {
            boolean ignore = false;
            if (ignoreFields.length > 0) {
                for (String ignoreField : ignoreFields) {
                    if (f.getName().equalsIgnoreCase(ignoreField)) {
                        ignore = true;
                        break;
                    }
                }
            }
            if (!ignore) {
                leftSelectedFields.add(f.getName());
            }
        }
        return leftSelectedFields;
    }

    /**
     * 格式化输出dataSet
     *
     * @param title 标题
     * @param ds 要输出得ds
     * @return 格式化后的文本
     */
    public static StringBuffer formatDataSet(String title, DataSet ds) {
        StringBuffer sb = new StringBuffer();
        if (title != null) {
            sb.append(title).append('\n');
        }

        // The header line lists each column's alias separated by tabs, with a trailing tab.
        int cols = ds.getRowMeta().getFieldCount();

        for (int i = 0; i < cols; i++) {
            sb.append(ds.getRowMeta().getFieldAlias(i)).append('\t');
        }
        sb.append('\n');

        Row row;
        // The loop's update clause appends the newline after each row; iterating consumes the data
        // set, and the method does not close it.
        for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); sb.append('\n')) {
            row = iter.next();

            for (int i = 0; i < cols; i++) {
                Object obj = row.get(i);
                sb.append(obj).append('\t');
            }
        }
        return sb;
    }

    /**
     * 取出DataSet数据，按批组装为DynamicObjectCollection交给消费者处理
     * 
     * @param dataSet 要输出得ds
     * @param batchSize 每批行数
     * @param batchRowsConsumer 批数据消费者
     */
    public static void iterateByBatch(DataSet dataSet, int batchSize, Consumer<DynamicObjectCollection> batchRowsConsumer) {
        try {
            // 批量输出行数据对象
            RowMeta rowMeta = dataSet.getRowMeta();
            // Builds a throwaway entity type with one nullable simple property per column, so that
            // each row can become a DynamicObject.
            DynamicObjectType dataType = new DynamicObjectType("PlainObject");
            // 动态注册实体属性
            int fieldCount = rowMeta.getFieldCount();
            String[] propertyNames = new String[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                Field field = rowMeta.getField(i);
                String fieldName = field.getAlias();
                // An empty or repeated alias gets a positional name: a second "amount" alias at
                // index 3 is registered as "Property3".
                if (fieldName.isEmpty() || dataType.getProperties().containsKey(fieldName)) {
                    fieldName = "Property" + i;
                }
                propertyNames[i] = fieldName;
                // The Java type of each property comes from ORMUtil's mapping of the column's data
                // type.
                Class<?> propertyType = ORMUtil.getPropertyType(field.getDataType());
                DynamicSimpleProperty property = new DynamicSimpleProperty(fieldName, (Class)propertyType, null);
                property.setEnableNull(true);
                dataType.registerSimpleProperty(property);
            }
            DynamicObjectCollection batchRows = new DynamicObjectCollection();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                DynamicObject obj = new DynamicObject(dataType, true);
                for (int i = 0; i < fieldCount; i++) {
                    // Values are copied by column position into the registered property, one row
                    // object at a time, while streaming through the data set.
                    obj.set(propertyNames[i], row.get(i));
                }
                batchRows.add(obj);
                // 批量输出、最后一批输出
                if (batchRows.size() == batchSize || !dataSet.hasNext()) {
                    batchRowsConsumer.accept(batchRows);
                    // The same collection is cleared and reused after each call, so a consumer
                    // that keeps rows must copy them.
                    batchRows.clear();
                }
            }
        } finally {
            // The data set is closed even when the consumer throws.
            dataSet.close();
        }
    }

}
