/*
 * Stops a settlement scheme that is loading rows as a stream before the loaded rows can exhaust
 * the heap. streamCheck estimates the memory used as rows loaded times an assumed bytes per row.
 * It compares that with a budget: a fraction of the heap headroom still free. Past the budget it
 * throws SettleSchemeOverloadException. The switch, ratio, row size and check interval are all
 * read from StdConfig on every call, with defaults in the constants, so changes take effect
 * without a restart.
 */
package kd.fi.arapcommon.service.helper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.exception.SettleSchemeOverloadException;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 结算方案加载阶段内存安全检查工具类
 */
public class SettleSchemeMemoryGuard {
    
	private static final Log logger = LogFactory.getLog(SettleSchemeMemoryGuard.class);
    
    // 配置项
    private static final String SWITCH_GUARD_ENABLED = "SchemeSettleMemoryGuardEnabled";
    /**
     * Each switch value is parsed on every read. A malformed value throws NumberFormatException
     * from the check itself.
     */
    private static final String SWITCH_RATIO = "SchemeSettleMemoryGuardRatio";
    private static final String SWITCH_ROW_BYTES = "SchemeSettleRowBytesEstimate";
    private static final String SWITCH_CHECK_INTERVAL = "SchemeSettleStreamCheckInterval";
    private static final String SWITCH_COLUMNAR = "SchemeSettleColumnar";
    
    // 默认值
    private static final long DEFAULT_ROW_BYTES = 64;
    /**
     * The per-row estimate used when columnar loading is on and no explicit estimate is
     * configured.
     */
    private static final long COLUMNAR_ROW_BYTES = 42;
    private static final double DEFAULT_RATIO = 0.5;
    private static final int DEFAULT_CHECK_INTERVAL = 50000;
    /**
     * How many heap readings computeBudgetMem takes before keeping the smallest.
     */
    private static final int SAMPLE_COUNT = 3;
    
    /**
     * 全量加载前置检查。
     *
     * @param entityNumber 实体编号
     * @param qFilter 过滤器
     */
    public static void preCheck(String entityNumber, QFilter qFilter) {
        if (!isEnabled()) {
            return;
        }
    }
    
    /**
     * 查询满足过滤条件的数据行数（count(1)）。
     */
    private static long queryDataCount(String entityNumber, QFilter qFilter) {
        // The query returns a single count(1) column. An empty result or a null value counts as 0.
        DataSet ds = QueryServiceHelper.queryDataSet("queryDataCount", entityNumber, "count(1)", qFilter.toArray(), "");
        try {
            if (!ds.hasNext()) {
                return 0L;
            }
            Row row = ds.next();
            Object val = row.get(0);
            return val == null ? 0L : ((Number)val).longValue();
        } finally {
            ds.close();
        }
    }

    /**
     * 流式加载阶段内存安全检查。
     * 每处理 checkInterval 行执行一次检查，防止流式加载失控。
     *
     * @param currentRows 当前已加载行数
     */
    public static void streamCheck(long currentRows) {
        if (!isEnabled()) {
            return;
        }
        // The interval is read from config again on each call.
        int checkInterval = getCheckInterval();
        streamCheck(currentRows, checkInterval);
    }

    /**
     * 按指定间隔执行流式加载内存检查，预估占用超出剩余预算时中止结算。
     * @param currentRows 当前已加载行数
     * @param checkInterval 检查间隔行数
     */
    public static void streamCheck(long currentRows, int checkInterval) {
       // Only exact multiples of the interval are checked, and 0 never is. The interval must be
       // positive, because % by zero throws ArithmeticException.
       if (currentRows == 0 || currentRows % checkInterval != 0) {
            return;
        }
        
        long rowBytes = getRowBytesEstimate();
        // Example: 100000 rows at 42 bytes is 4,200,000 bytes, about 4.01 MB. That is compared
        // with the budget taken at this moment.
        long usedMem = currentRows * rowBytes;
        long budgetMem = computeBudgetMem();
        
        if (usedMem > budgetMem) {
            throw new SettleSchemeOverloadException(
                    String.format(ResManager.loadKDString("结算方案流式加载已达 %1$d 行（已占用预算 %2$.2f MB），剩余预算不足，结算中止", "SettleSchemeMemoryGuard_1", "fi-arapcommon", new Object[0]),
                            currentRows, usedMem / 1024.0 / 1024.0));
        }
    }
    
    /**
     * 计算剩余安全预算（字节）。
     * 采样多次取最小可用值（Runtime.totalMemory() 是 JVM 从 OS 扩展当前已分配内存，不是稳定预留池）。
     * budget = min(maxAvailable) × ratio
     */
    private static long computeBudgetMem() {
        long minAvailable = Long.MAX_VALUE;
        Runtime rt = Runtime.getRuntime();
        
        for (int i = 0; i < SAMPLE_COUNT; i++) {
            long maxMem = rt.maxMemory();
            long usedMem = rt.totalMemory() - rt.freeMemory();
            // Headroom is max heap minus used heap. With a 4096 MB max, 3072 MB total and 1024 MB
            // free, it is 2048 MB.
            minAvailable = Math.min(minAvailable, maxMem - usedMem);
        }
        
        double ratio = getRatio();
        // With the default ratio of 0.5, that example gives a 1024 MB budget. The cast drops the
        // fraction.
        return (long)(minAvailable * ratio);
    }
    
    public static boolean isEnabled() {
        String v = StdConfig.get(SWITCH_GUARD_ENABLED);
        // The guard is on unless the value is exactly "false". Any other value, "FALSE" included,
        // leaves it on.
        return v == null || !"false".equals(v);
    }
    
    private static double getRatio() {
        String v = StdConfig.get(SWITCH_RATIO);
        // The ratio is not range-checked. Values above 1 let the budget exceed the headroom.
        return v == null ? DEFAULT_RATIO : Double.parseDouble(v);
    }
    
    private static long getRowBytesEstimate() {
        String v = StdConfig.get(SWITCH_ROW_BYTES);
        if (v != null) {
            // An explicit estimate always wins over the columnar default.
            return Long.parseLong(v);
        }
        // 未显式配置 rowBytes 估算值时，按列式加载开关：默认开启返回 42
        return isColumnarEnabled() ? COLUMNAR_ROW_BYTES : DEFAULT_ROW_BYTES;
    }

    /**
     * 列式加载开关：默认开启（表写为 "false" 时关闭）。
     */
    private static boolean isColumnarEnabled() {
        // A missing value counts as on, so the 42-byte estimate is the default.
        return !"false".equals(StdConfig.get(SWITCH_COLUMNAR));
    }

    public static int getCheckInterval() {
        String v = StdConfig.get(SWITCH_CHECK_INTERVAL);
        return v == null ? DEFAULT_CHECK_INTERVAL : Integer.parseInt(v);
    }
}
