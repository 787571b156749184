/*
 * Base for the indicator calculators. The constructor stores the indicator code and period type,
 * then calls init, which picks the bill entity to query from the code and reads the root
 * organization id. calc turns a period string into a DateRange through the period type, runs the
 * subclass's calculate on it and logs how long it took. Subclasses build their queries with
 * buildDateRangeFilter and getSelectOrgKey, which both branch on entityName. They turn each
 * organization's value into a result with buildIndicateBizArgs, which reads organization records
 * through a per-instance cache.
 */
package kd.fi.arapcommon.indicatorcalc.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.arapcommon.indicatorcalc.DateRange;
import kd.fi.arapcommon.indicatorcalc.IndicatorCalculateService;
import kd.fi.arapcommon.indicatorcalc.consts.IndicatorCodeConsts;
import kd.fi.arapcommon.indicatorcalc.consts.IndicatorTypeEnum;

/**
 * 指标业务参数计算
 *
 */
public abstract class AbstractIndicatorCalculator implements IndicatorCalculateService {
    /**
     * Compared against organization and bill ids read from query rows; subclasses skip rows whose
     * id is 0.
     */
    protected static Long ZERO=0L;

    /**
     * 指标编码
     */
    protected String indicatorCode;

    /**
     * 指标周期类型
     */
    protected IndicatorTypeEnum indicatorType;

    /**
     * 当前指标关注的实体名称
     */
    protected String entityName;

    /**
     * bos_org中根组织ID
     */
    protected Long rootOrgId;

    protected static final BigDecimal MILLISECOND_OF_HOUR = new BigDecimal("3600000");
    protected static final BigDecimal MILLISECOND_OF_DAY = new BigDecimal("86400000");

    /**
     * 时效性指标保留两位小数
     */
    protected static final int PRECISION = 2;

    /**
     * Per-instance cache of bos_org records keyed by id, filled lazily by getOrgInfo.
     */
    protected Map<Long ,DynamicObject> orgInfo = new HashMap<>(32);
    private static final Log log = LogFactory.getLog(AbstractIndicatorCalculator.class);

    /**
     * init runs inside this constructor, before any subclass field initializers, so an override of
     * init must not rely on subclass fields.
     */
    protected AbstractIndicatorCalculator(String indicatorCode,IndicatorTypeEnum indicatorType){
        this.indicatorCode = indicatorCode;
        this.indicatorType = indicatorType;
        init();
    }

    @Override
    public List<IndicatBizArgs> calc(String period) {
        log.info("开始执行指标计算，指标编码：{}，指标期间：{}",indicatorCode,period);
        // 根据指标类型获取时间范围
        DateRange dateRange = this.indicatorType.getPeriodDate(period);
        // 调用子类业务逻辑计算
        long startTime = System.currentTimeMillis();
        List<IndicatBizArgs> results = calculate(dateRange);
        long endTime = System.currentTimeMillis();
        // Milliseconds are turned into seconds, so 1500 ms is logged as 1.5.
        log.info("指标计算完成，耗时：{}秒",(endTime - startTime) * 1.0 / 1000);
        return results;
    }

    /**
     * 计算目标值
     *
     * @param dateRange 指标执行日期范围
     * @return 指标计算结果
     */
    protected abstract List<IndicatBizArgs> calculate(DateRange dateRange);

    /**
     * 根据指标编码初始化实体名称及根组织
     */
    protected void init(){
        Set<String> allArIndicatorCodes = IndicatorCodeConsts.getAllArIndicatorCodes();
        Set<String> allApIndicatorCodes = IndicatorCodeConsts.getAllApIndicatorCodes();
        Set<String> allPayIndicatorCodes = IndicatorCodeConsts.getAllPayIndicatorCodes();
        Set<String> allReverseCloseCodes = IndicatorCodeConsts.getAllReverseCloseIndicatorCodes();
        // The code sets are checked in this order and the first match wins. A code in none of
        // them, and not one of the two period-information codes, leaves entityName null.
        if (allArIndicatorCodes.contains(indicatorCode)){
            this.entityName = "ar_finarbill";
        } else if (allApIndicatorCodes.contains(indicatorCode)){
            this.entityName = "ap_finapbill";
        }  else if (allPayIndicatorCodes.contains(indicatorCode)){
            this.entityName = "ap_payapply";
        } else if (allReverseCloseCodes.contains(indicatorCode)){
            this.entityName = "ap_reversecloserecord";
        } else if("ar_periodInformation".equals(indicatorCode)){
            //应收系统期初
            this.entityName = "ar_init";
        } else if("ap_periodInformation".equals(indicatorCode)){
            //应付系统期初
            this.entityName = "ap_init";
        }
        this.rootOrgId = OrgUnitServiceHelper.getRootOrgId();
    }

    protected QFilter buildDateRangeFilter(DateRange dateRange){
        // 付款申请单按申请日期过滤
        if ("ap_payapply".equals(this.entityName)){
            // The range is half-open, with the start date included and the end date excluded.
            // Payment applications match on apply date and three statuses; every other entity
            // matches on business date with status C only.
            return new QFilter("applydate",">=",dateRange.getStartDate())
                .and("applydate","<",dateRange.getEndDate())
                .and("billstatus","in",new String[]{"C","D","E"});
        }
        return new QFilter("bizdate",">=",dateRange.getStartDate())
            .and("bizdate","<",dateRange.getEndDate())
            .and("billstatus","=","C");
    }

    protected DynamicObject getOrgInfo(Long orgId){
        // Uses containsKey rather than a null check, so a lookup that returned null is cached too
        // and not loaded again.
        if (orgInfo.containsKey(orgId)){
           return orgInfo.get(orgId);
        }
        DynamicObject orgInfo = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
        this.orgInfo.put(orgId,orgInfo);
        return orgInfo;
    }

    protected IndicatBizArgs buildIndicateBizArgs(String period,String value,Long orgId,boolean isRootOrg) {
        DynamicObject org = getOrgInfo(orgId);
        // The root organization's record is still loaded, but its name and number become "ALL".
        // Any other organization needs a loaded record with name and number.
        String orgName = isRootOrg ? "ALL" : org.getLocaleString("name").toString();
        String orgNumber = isRootOrg ? "ALL" : org.getString("number");
        IndicatBizOrgArgs orgArgs = new IndicatBizOrgArgs(orgNumber,orgName,isRootOrg);
        return new IndicatBizArgs(indicatorCode, period, orgArgs, value);
    }

    /**
     * 查询单据组织的字段
     */
    protected String getSelectOrgKey(){
        if ("ap_payapply".equals(this.entityName)){
            // Aliased to org so callers can read and group on the column "org" for every entity.
            return "settleorg as org";
        }
        return "org";
    }
}
