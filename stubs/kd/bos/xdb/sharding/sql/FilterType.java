/* Stand-in for the ERP platform: comparison kinds of a sharding hint condition. */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq
}
