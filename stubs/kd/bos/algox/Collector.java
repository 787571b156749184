/* Stand-in for the ERP platform: receives the rows a reduce function puts out. */
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
