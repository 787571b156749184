/* Stand-in for the ERP platform: an in-memory data set. Reading rows (next, for-each) consumes them;
 * the operations work on the rows not yet read and leave this data set as it is. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    /** True when no row is left to read. */
    boolean isEmpty();

    @Override
    void close();

    DataSet copy();

    /** Keeps the rows for which the expression is true, e.g. "bizdate <= createtime". */
    DataSet filter(String expr);

    /** Comma-separated items, each an expression with an optional alias: "a, b as c, x + y as z". */
    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet addField(String expr, String name);

    DataSet removeFields(String[] fields);

    /** Appends the other data set's rows; both must have the same number of columns. */
    DataSet union(DataSet other);

    /** Each item a field or expression with an optional "asc" or "desc". */
    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);
}
