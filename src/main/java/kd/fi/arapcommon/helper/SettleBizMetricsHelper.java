/*
 * Wraps BizMetricsServiceHelper.bizMetrics so that settlement, report and operation code can each
 * record one metric point, with value 1.0 and the current time, labelled with counts, cost and an
 * app name. Every method catches any exception and only logs it, so a failing metrics call never
 * reaches the caller. The eight-argument settleMetrics passes a null extra map to the
 * nine-argument one.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SettleBizMetricsHelper {

    private static final Log logger = LogFactory.getLog(SettleBizMetricsHelper.class);

    public static void settleMetrics(String number, String settleRelation, String mainEntity, String asstEntity, int mainCount, int asstCount, long costTime, String metricsType) {
        settleMetrics(number, settleRelation, mainEntity, asstEntity, mainCount, asstCount, costTime, metricsType, null);
    }

    /**
     * Counts and costTime are turned into strings because the label map holds only strings, and
     * the optional map is merged last so its keys win.
     */
    public static void settleMetrics(String number, String settleRelation, String mainEntity, String asstEntity, int mainCount, int asstCount, long costTime, String metricsType,  Map<String, String> map) {
        try {
            Map<String, String> label = new HashMap<>(8);
            label.put("settleRelation", settleRelation);
            label.put("mainEntity", mainEntity);
            label.put("asstEntity", asstEntity);
            label.put("mainCount", String.valueOf(mainCount));
            label.put("asstCount", String.valueOf(asstCount));
            // dataCount is the sum of both counts, e.g. mainCount 3 and asstCount 5 give "8".
            label.put("dataCount", String.valueOf(mainCount + asstCount));
            label.put("cost", String.valueOf(costTime));
            label.put("app", metricsType);
            // 额外标签可覆盖默认标签
            if (map != null) {
                label.putAll(map);
            }
            BizMetricsServiceHelper.bizMetrics(number, new Date(), label, 1.0);
        } catch (Exception e) {
            logger.error("SettleBizMetrics Error", e);
        }
    }

    /**
     * Records one point under type, with orgCount stored unchanged as dataCount.
     */
    public static void reportMetrics(String type, String name, long costTime, int orgCount) {
        try {
            Map<String, String> label = new HashMap<>(4);
            label.put("app", name);
            label.put("cost", String.valueOf(costTime));
            label.put("dataCount", String.valueOf(orgCount));
            BizMetricsServiceHelper.bizMetrics(type, new Date(), label, 1.0);
        } catch (Exception e) {
            logger.error("ReportBizMetrics Error", e);
        }
    }
    /**
     * Builds the same three labels as reportMetrics and differs only in the text logged on
     * failure.
     */
    public static void operationMetrics(String type, String name, long costTime, int orgCount) {
        try {
            Map<String, String> label = new HashMap<>(4);
            label.put("app", name);
            label.put("cost", String.valueOf(costTime));
            label.put("dataCount", String.valueOf(orgCount));
            BizMetricsServiceHelper.bizMetrics(type, new Date(), label, 1.0);
        } catch (Exception e) {
            logger.error("OperationBizMetrics Error",e);
        }

    }
}
