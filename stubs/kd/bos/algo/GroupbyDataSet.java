/* Stand-in for the ERP platform: a grouping of a data set; finish gives one row per group with the
 * group fields and then the aggregates in the order they were added. */
package kd.bos.algo;

public interface GroupbyDataSet {
    /** Sums the field per group under the field's own name; nulls are skipped. */
    GroupbyDataSet sum(String field);

    /** Counts the rows of each group under the given name. */
    GroupbyDataSet count(String alias);

    GroupbyDataSet agg(AggFunction<?> function, String field, String alias);

    DataSet finish();
}
