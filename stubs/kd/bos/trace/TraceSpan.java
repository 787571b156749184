/* Stand-in for the ERP platform: a trace span, open until closed; the stand-in traces nothing. */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
