/* Stand-in for the ERP platform: takes one value. */
package kd.bos.dataentity;

public interface Consumer<T> {
    void accept(T t);
}
