/*
 * A scheduled job that computes and pushes values for every indicator the indicator service
 * reports as pending. It fetches each indicator's pending periods, looks up a calculator for each
 * code through the factory, runs it over those periods and pushes the collected values in one call
 * per indicator. After the loop, indicators whose push succeeded have their schedules disabled and
 * their pending periods cleared, so only those are not revisited. The time taken by each stage is
 * logged in seconds.
 */
package kd.fi.arapcommon.indicatorcalc.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;
import kd.fi.arapcommon.indicatorcalc.IndicatorCalculateService;
import kd.fi.arapcommon.indicatorcalc.consts.IndicatorCodeConsts;
import kd.fi.arapcommon.indicatorcalc.impl.IndicatorCalculatorFactory;

/*处理计算并推送数据*/
public class ArApIndicatorCalcTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ArApIndicatorCalcTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        long startCalculate = System.currentTimeMillis();

        //获取本次需要计算的指标及其期间范围
        Map<String, String[]> indicatorPeriodRange = IndicatBizServiceHelper.getIndicatPeriodRange(IndicatorCodeConsts.ALL_INDICATOR_CODES);

        long periodRangeTime = System.currentTimeMillis();
        log.info("获取指标期间范围耗时：{}秒。",((periodRangeTime - startCalculate) * 1.0 / 1000.00));

        // A null or empty map means nothing is pending, so the job ends before any calculation or
        // cleanup.
        if (indicatorPeriodRange == null || indicatorPeriodRange.isEmpty()) {
            //本次不需要计算任何指标
            return;
        }
        log.info("接口返回的指标为：" + indicatorPeriodRange.keySet());

        StringBuilder logInfo = new StringBuilder();
        //推送成功的指标及其计算期间，推送后用于清除计算期间
        Map<String, String[]> pushSuccessPeriod = new HashMap<>(indicatorPeriodRange.size());
        for (Map.Entry<String, String[]> entrySet : indicatorPeriodRange.entrySet()) {
            //获取当前计算的指标编码
            String indicatorCode = entrySet.getKey();
            // The try block scopes the trace span to one indicator and catches any failure, so one
            // bad indicator is logged and the loop moves on to the next.
            try (TraceSpan spanZ = Tracer.create("ArApIndicatorCalcTask","startCalculate")) {
                //获取本次要计算的这个指标如何计算
                IndicatorCalculateService calculator = IndicatorCalculatorFactory.getCalculate(indicatorCode);
                // Codes without a calculator are logged and skipped, and they stay out of the
                // cleanup.
                if (calculator == null) {
                    log.info("指标：{}没有对应的实现类，暂时不支持。", indicatorCode);
                    continue;
                }
                List<IndicatBizArgs> result = new ArrayList<>(64);
                //本次需要计算的期间
                String[] periodRange = entrySet.getValue();
                for (String period : periodRange) {
                    //启用期间类指标只计算第一个期间
                    if ("ar_periodInformation".equals(indicatorCode) || "ap_periodInformation".equals(indicatorCode)){
                        result.addAll(calculator.calc(period));
                        break;
                    }
                    result.addAll(calculator.calc(period));
                }

                logInfo.append("indicator code：").append(indicatorCode).append("，");
                // An empty result is neither pushed nor recorded, so its period range is left in
                // place.
                if (!result.isEmpty()) {
                    //推送指标数据
                    long startPush = System.currentTimeMillis();
                    boolean pushSuccess = IndicatBizServiceHelper.pushIndicatData(result);
                    long endPush = System.currentTimeMillis();

                    // Push time is converted from milliseconds to seconds; for example, 1500 ms is
                    // logged as 1.5s.
                    logInfo.append("push result：").append(pushSuccess).append("，").append("push cost：").append(((endPush - startPush) * 1.0 / 1000.00)).append("s。").append(System.lineSeparator());
                    if (pushSuccess){
                        pushSuccessPeriod.put(indicatorCode, periodRange);
                    }
                }
            } catch (Exception e) {
                //打印异常信息，继续执行下一个指标
                log.error("指标：" + indicatorCode + "计算发生异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }

        //如果有指标推送成功，则依次调用接口禁用调度计划和删除指标计算期间数据范围
        if (!pushSuccessPeriod.isEmpty()){
            afterPushResult(pushSuccessPeriod);
        }

        long endCalculate = System.currentTimeMillis();
        log.info("指标计算调度任务执行完成，总耗时：{}秒，执行结果：{}{}", (endCalculate - startCalculate) * 1.0 / 1000.00, System.lineSeparator(), logInfo.toString());

    }

    /**
     * Disables the schedules of the successful indicators first, then clears their period ranges;
     * the results of both calls are only logged, so a failure here neither stops the job nor is
     * retried.
     */
    private void afterPushResult(Map<String, String[]> indicatorPeriodRange) {
        //1、禁用本次计算的指标的调度计划
        long startTime = System.currentTimeMillis();
        boolean disableSchedule = IndicatBizServiceHelper.disableSchedule(indicatorPeriodRange.keySet().toArray(new String[0]));
        long disableEndTime = System.currentTimeMillis();

        log.info("调用接口禁用调度计划结果：" + disableSchedule + "耗时：" + ((disableEndTime - startTime) * 1.0 / 1000.00) + "s");

        //2、删除本次计算指标的计算期间
        boolean clearPeriodRange = IndicatBizServiceHelper.cleanIndicatPeriodRange(indicatorPeriodRange);
        long clearEndTime = System.currentTimeMillis();

        log.info("调用接口删除指标期间数据范围结果：" + clearPeriodRange + "耗时：" + ((clearEndTime - disableEndTime) * 1.0 / 1000.00) + "s");
    }

}
