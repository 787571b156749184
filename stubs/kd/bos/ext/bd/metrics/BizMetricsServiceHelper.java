/* Stand-in for the ERP platform: business metrics; the host records each point. */
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

import host.Calls;

public class BizMetricsServiceHelper {

    public static void bizMetrics(String name, Date time, Map<String, String> labels, double value) {
        Calls.record("bizMetrics", "name", name, "labels", new java.util.TreeMap<>(labels), "value", value);
    }
}
