/* Stand-in for the ERP platform: a scope in which reads go to the writable database; the host has one database per route. */
package kd.bos.db.splittingread;

public class RW implements AutoCloseable {
    @Override
    public void close() {
    }
}
