/* Stand-in for the ERP platform: a function of three arguments. */
package kd.sdk.fi.arapcommon.service;

@FunctionalInterface
public interface TriFunction<A, B, C, R> {
    R apply(A a, B b, C c);
}
