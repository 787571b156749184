/*
 * Collects counters for an accounts-receivable/payable capacity board skill run and returns them
 * in the context's SkillRunResult. pullData builds two parameter windows: the run's start and end,
 * and a wider one whose start is shifted by -30 through DateUtils.getNextDay. It then dispatches
 * on the skill number to one of three collectors. Each collector writes totalCount and failCount
 * for the run window from SQL counts or a bill comparison, and appends display items built from
 * the wider window to the shared list. pullData reads both fields only after the collector
 * returns, so the collector must run first.
 */
package kd.fi.arapcommon.api.board;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.db.DbMocker;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应收应付产能面板技能数据拉取
 */
public class CapacityBoardSkillRunnable implements ISkillRunnable {

    private static final Log logger = LogFactory.getLog(CapacityBoardSkillRunnable.class);

    /**
     * 总数
     */
    private Integer totalCount = 0;
    /**
     * 失败数
     */
    private Integer failCount = 0;
    /**
     * Returns the context's own result object after filling it with the item list, the run start
     * date, the skill number and the two counters. Because the counters are instance fields, a
     * reused instance given an unknown skill number reports the values left by its previous run (0
     * on a fresh instance).
     */
    @Override
    public SkillRunResult pullData(SkillRunContext runContext) {
        // The order start then end matches the two "?" placeholders (">= ?" then "<= ?") in every
        // SQL string below.
        List<Object> queryArgs = new ArrayList<>(2);
        queryArgs.add(runContext.getStartTime());
        queryArgs.add(runContext.getEndTime());

        // Same end time as the run window, but the start is moved by -30 via DateUtils.getNextDay.
        // These arguments feed only the displayed item values, never totalCount or failCount.
        List<Object> nearlyMonthQueryArgs = new ArrayList<>(2);
        nearlyMonthQueryArgs.add(DateUtils.getNextDay(runContext.getStartTime(),-30));
        nearlyMonthQueryArgs.add(runContext.getEndTime());

        // Each collector appends its items in a fixed order: one item for fpcj, two for zdfpwctz,
        // three for the two settlement skills. An unknown number leaves the list empty.
        List<Map<String,String>> resultList = new ArrayList<>(3);
        String skillNum = runContext.getSkillNum();
        logger.info("skillNum:" + skillNum);
        // A switch on a String throws NullPointerException if getSkillNum returns null. ysyfjs and
        // ysznjs share one collector and differ only in the isAr flag, which selects the ap or ar
        // tables and route.
        switch (skillNum) {
            case "ysyfjs":
                // 获取结算方案数据
                getSttleSchemeData(resultList, queryArgs,nearlyMonthQueryArgs,false);
                break;
            case "ysznjs":
                // 获取结算方案数据
                getSttleSchemeData(resultList, queryArgs,nearlyMonthQueryArgs,true);
                break;
            case "zdfpwctz":
                // 发票自动调差数据获取
                getInvoiceAutoRepairData(resultList,queryArgs,nearlyMonthQueryArgs);
                break;
            case "fpcj":
                // 发票采集数据获取
                getInvoiceCollectData(resultList,queryArgs,nearlyMonthQueryArgs);
                break;
            default:
                break;
        }
        logger.info("totalCount:" + totalCount);
        logger.info("failCount:" + failCount);
        SkillRunResult skillResult = runContext.getSkillResult();
        skillResult.setData(resultList);
        skillResult.setDate(runContext.getStartTime());
        skillResult.setSkillNum(skillNum);
        skillResult.setFailCount(failCount);
        skillResult.setTotalCount(totalCount);
        return skillResult;
    }


    /**
     * 获取发票采集数据
     */
    private void getInvoiceCollectData(List<Map<String, String>> list, List<Object> queryArgs,List<Object> nearlyMonthQueryArgs) {
        // The left join is filtered on b.freceivedate, so invoices without a matching
        // t_ap_invoice_e row drop out, and the query behaves like an inner join.
        String sql = "select count(1) as count from t_ap_invoice a left join t_ap_invoice_e b on a.fid=b.fid " +
                "where a.fisreffin='1' and b.freceivedate >= ? and b.freceivedate <= ?";
        // Only totalCount is set here. failCount keeps whatever value the instance already holds.
        totalCount = DbMocker.query(DBRoute.of("ap"), sql, queryArgs.toArray(), e -> {
            if (e.next()) {
                return e.getInt("count");
            }
            return 0;
        });
        // Same SQL with the wider window. This count is the only value shown on the board for this
        // skill.
        Integer count = DbMocker.query(DBRoute.of("ap"), sql
                , nearlyMonthQueryArgs.toArray(), e -> {
            if (e.next()) {
                return e.getInt("count");
            }
            return 0;
        });
        // 近30天数据
        Map<String, String> firstItemMap = new HashMap<>(2);
        // Every item map uses the same four keys: number (a fixed code), name (a localized label
        // loaded via ResManager), value (a number as text) and valueType, which is always "0"
        // here.
        firstItemMap.put("number","fpcjcgbs");
        firstItemMap.put("name", ResManager.loadKDString("发票采集成功笔数", "CapacityBoardSkillRunnable_1", "fi-arapcommon", new Object[0]));
        firstItemMap.put("value",count.toString());
        firstItemMap.put("valueType","0");
        list.add(firstItemMap);
    }

    /**
     * 获取发票自动调差数据
     */
    private void getInvoiceAutoRepairData(List<Map<String,String>> list, List<Object> queryArgs,List<Object> nearlyMonthQueryArgs) {
        // Successes are operation-log rows named afterRepairTailData whose foptime falls in the
        // window.
        String sql = "select count(1) as count from t_ap_oplog where fopname='afterRepairTailData' " +
                "and foptime >= ? and foptime <= ?";
        Integer successCount = DbMocker.query(DBRoute.of("ap"), sql, queryArgs.toArray(), e -> {
            if (e.next()) {
                return e.getInt("count");
            }
            return 0;
        });
        // The local variable shadows the field, which is why the field is assigned through this.
        // The failure count is computed in Java from bill data, not from the log table.
        Integer failCount = getInvoiceAutoRepairFailCount(queryArgs);
        this.failCount = failCount;
        // Total is successes plus failures, for example 8 logged adjustments and 2 flagged bills
        // give totalCount 10 and failCount 2.
        totalCount = successCount + failCount;
        // 近30天成功数据
        Integer nearlyMonthSuccessCount = DbMocker.query(DBRoute.of("ap"), sql, nearlyMonthQueryArgs.toArray(), e -> {
            if (e.next()) {
                return e.getInt("count");
            }
            return 0;
        });
        // 近30天失败数据
        Integer nearlyMonthFailCount = getInvoiceAutoRepairFailCount(nearlyMonthQueryArgs);

        Map<String,String> firstItemMap = new HashMap<>(2);
        firstItemMap.put("number","zdtcbs");
        firstItemMap.put("name",ResManager.loadKDString("自动调差笔数", "CapacityBoardSkillRunnable_2", "fi-arapcommon", new Object[0]));
        firstItemMap.put("value",nearlyMonthSuccessCount.toString());
        firstItemMap.put("valueType","0");

        Map<String,String> secondItemMap = new HashMap<>(2);
        secondItemMap.put("number","wcgtcbs");
        secondItemMap.put("name",ResManager.loadKDString("未成功调差笔数", "CapacityBoardSkillRunnable_6", "fi-arapcommon", new Object[0]));
        secondItemMap.put("value",nearlyMonthFailCount.toString());
        secondItemMap.put("valueType","0");
        list.add(firstItemMap);
        list.add(secondItemMap);
    }

    /**
     * 结算方案数据获取
     */
    private void getSttleSchemeData(List<Map<String,String>> list, List<Object> queryArgs,List<Object> nearlyMonthQueryArgs,boolean isAr) {
//        应付查询SQL
        String apSql = "select count(1) as executecount,sum(b.fsettlerecordcount) as settlerecordcount," +
                "sum(b.fmainentrycount) as mainentrycount from t_ap_settlelog a left join " +
                "t_ap_settlelogentry b on a.fid=b.fid where a.fendtime >= ? and a.fendtime <= ?";
        String arSql = "select count(1) as executecount,sum(b.fsettlerecordcount) as settlerecordcount," +
                "sum(b.fmainentrycount) as mainentrycount from t_ar_settlelog a left join " +
                "t_ar_settlelogentry b on a.fid=b.fid where a.fendtime >= ? and a.fendtime <= ?";
        // The manual and RPA queries are both picked by isAr. The helpers below then route the
        // query to "ar" or "ap" with the same flag, so table and route stay in step.
        String sql = isAr ? arSql : apSql;
//      手动
         Map<String, Integer> settleSchemeInfoMap = getSettleSchemeInfoMap(queryArgs, sql,isAr);
//        应付RPA查询sql
        String apRpaSql = "select count(1) as executecount,sum(fsettlerecordcount) as settlerecordcount," +
                "sum(fmainentrycount) as mainentrycount from t_ap_rpasettlelog where fendtime >= ? and fendtime <= ?";
        String arRpaSql = "select count(1) as executecount,sum(fsettlerecordcount) as settlerecordcount," +
                "sum(fmainentrycount) as mainentrycount from t_ar_rpasettlelog where fendtime >= ? and fendtime <= ?";
        // RPA runs are logged in a single table without entry rows, so this query sums the
        // counters directly with no join.
        String rpaSql = isAr ? arRpaSql : apRpaSql;
//        RPA
        Map<String, Integer> rpaSettleSchemeInfoMap = getRpaSettleSchemeInfoMap(queryArgs, rpaSql, isAr);
        // Manual and RPA figures are added together. Map.get returns null for a missing key and
        // unboxing it would throw, so this relies on each aggregate query returning a row.
        Integer mainEntryCount = settleSchemeInfoMap.get("mainentrycount") + rpaSettleSchemeInfoMap.get("mainentrycount");
        Integer settleRecordCount = settleSchemeInfoMap.get("settlerecordcount") + rpaSettleSchemeInfoMap.get("settlerecordcount");
        this.totalCount = mainEntryCount;
        // Failures are main entries not covered by a settle record. For example, manual 40 main
        // and 35 settled plus RPA 10 and 10 gives total 50 and fail 5.
        this.failCount = mainEntryCount - settleRecordCount;
        // 近30天统计
        Map<String, Integer> nearlyMonthSettleInfoMap = getNearlyMonthSettleSchemeInfoMap(nearlyMonthQueryArgs, sql, isAr);
        Map<String, Integer> nearlyMonthRpaSettleInfoMap = getNearlyMonthRpaSettleSchemeInfoMap(nearlyMonthQueryArgs, rpaSql, isAr);
        // 近30天执行次数
        int nearlyMonthExecuteCount = nearlyMonthSettleInfoMap.get("executecount") + nearlyMonthRpaSettleInfoMap.get("executecount");
        Integer nearlyMonthMainEntryCount = nearlyMonthSettleInfoMap.get("mainentrycount") + nearlyMonthRpaSettleInfoMap.get("mainentrycount");
        Integer nearlyMonthSettleRecordCount = nearlyMonthSettleInfoMap.get("settlerecordcount") + nearlyMonthRpaSettleInfoMap.get("settlerecordcount");
        // Can be negative if settle records ever exceed main entries, since no clamp is applied.
        int nearlyUnSettleCount = nearlyMonthMainEntryCount - nearlyMonthSettleRecordCount;

        Map<String,String> firstItemMap = new HashMap<>(2);
        firstItemMap.put("number","zxcs");
        firstItemMap.put("name",ResManager.loadKDString("执行次数", "CapacityBoardSkillRunnable_3", "fi-arapcommon", new Object[0]));
        firstItemMap.put("value",Integer.toString(nearlyMonthExecuteCount));
        firstItemMap.put("valueType","0");

        Map<String,String> secondItemMap = new HashMap<>(2);
        secondItemMap.put("number","jscgbs");
        secondItemMap.put("name",ResManager.loadKDString("结算成功笔数", "CapacityBoardSkillRunnable_4", "fi-arapcommon", new Object[0]));
        secondItemMap.put("value",nearlyMonthSettleRecordCount.toString());
        secondItemMap.put("valueType","0");

        Map<String,String> thirdItemMap = new HashMap<>(2);
        thirdItemMap.put("number","wjsbs");
        thirdItemMap.put("name",ResManager.loadKDString("未结算笔数", "CapacityBoardSkillRunnable_5", "fi-arapcommon", new Object[0]));
        thirdItemMap.put("value",Integer.toString(nearlyUnSettleCount));
        thirdItemMap.put("valueType","0");
        // The three items are appended in a fixed order: execution count, settled count, unsettled
        // count.
        list.add(firstItemMap);
        list.add(secondItemMap);
        list.add(thirdItemMap);
    }

    /**
     * 发票调差失败数查询
     */
    private Integer getInvoiceAutoRepairFailCount(List<Object> queryArgs) {
        // 条件：
        // 1) 调差开关为true
        // 2) 原始业务单据、应收单发票金额不一致，或本位币金额不一致时
        // 3) 未开票金额为0
        QFilter[] queryFilter = new QFilter[]{
                new QFilter("entry.e_uninvoicedamt", QCP.equals, 0),
                new QFilter("isvoucher", QCP.equals, Boolean.TRUE),
                new QFilter("createtime", QCP.large_equals,queryArgs.get(0)),
                new QFilter("createtime", QCP.less_equals,queryArgs.get(1)),
        };
        // 不调差的应收单
        Set<Long> needWarnFinArBill = new HashSet<>(64);
        // 所有满足条件的应收单分录
        DynamicObjectCollection allFinArBill = QueryServiceHelper.query("ar_finarbill",
                "id,org,entry.id entryId,entry.e_amount e_amount,entry.e_localamt e_localamt", queryFilter);
        // 无满足条件的应收单时无需查下游单据
        if (EmptyUtils.isNotEmpty(allFinArBill)) {
            // The query returns one row per bill entry, so a bill id repeats once for each of its
            // entries. Entry ids are unique and are used for the row-link lookup.
            Long[] arEntryIdArray = allFinArBill.stream().map(finar -> finar.getLong("entryId")).toArray(Long[]::new);
            // Distinct organisations let the ar_026 parameter be fetched in one batch call instead
            // of once per row.
            List<Long> finArOrgIds = allFinArBill.stream()
                    .map(finar -> finar.getLong("org")).distinct().collect(Collectors.toList());
            //结算组织对应的调差开关
            Map<Long, Object> ar026Map = SystemParameterHelper.batchGetAppParameter(Boolean.TRUE, finArOrgIds, "ar_026");
            // 应收单分录对应的原始业务单分录
            Map<Long, Set<Long>> targetRowIdsMap = BOTPHelper.loadTargetRowIdsMap("ar_finarbill", "entry",
                    arEntryIdArray, "sim_original_bill");

            // 原始业务单分录信息
            Map<Long, DynamicObject> simEntryObjMap = prepareSimBills(targetRowIdsMap);
            // With no linked source entries at all, the loop is skipped and the method returns 0.
            if (EmptyUtils.isNotEmpty(simEntryObjMap)) {
                for (DynamicObject finAr : allFinArBill) {
                    // Entries without a link, or whose org has no ar_026 value or a false one, are
                    // never flagged.
                    Set<Long> simEntryIds = targetRowIdsMap.get(finAr.getLong("entryId"));
                    Object ar026 = ar026Map.get(finAr.getLong("org"));
                    if (!EmptyUtils.isEmpty(simEntryIds) && ar026 != null && (Boolean)ar026) {
                        // 对比原始业务单上的本次开票金额和开票本位币金额，与应收单分录的金额和本位币金额是否相等
                        BigDecimal hasOpenInvAmt = BigDecimal.ZERO;
                        BigDecimal hasOpenInvLocAmt = BigDecimal.ZERO;
                        // A single receivable entry may link to several source entries, so their
                        // amounts are summed before the comparison. Linked ids that the query did
                        // not return are skipped rather than treated as zero-amount rows.
                        for (Long simEntryId : simEntryIds) {
                            DynamicObject simEntry = simEntryObjMap.get(simEntryId);
                            if (simEntry != null) {
                                hasOpenInvAmt = hasOpenInvAmt.add(simEntry.getBigDecimal("issuedamount"));
                                hasOpenInvLocAmt = hasOpenInvLocAmt.add(simEntry.getBigDecimal("fromissuedamount"));
                            }
                        }
                        // compareTo ignores scale, so 100.00 against 100 counts as equal. Both the
                        // transaction amount and the local-currency amount must match for the
                        // entry to be skipped.
                        if (hasOpenInvAmt.compareTo(finAr.getBigDecimal("e_amount")) == 0
                                && hasOpenInvLocAmt.compareTo(finAr.getBigDecimal("e_localamt")) == 0) {
                            // 相等则跳过
                            continue;
                        }
                        // The bill id is stored, not the entry id, so a bill with two mismatched
                        // entries still counts once.
                        needWarnFinArBill.add(finAr.getLong("id"));
                    }
                }
            }
        }
        // The result is the number of distinct flagged receivable bills in the window.
        return needWarnFinArBill.size();
    }

    /**
     * Flattens every linked source entry id into one set and loads them in a single "in" query.
     * The result is keyed by entry id, and Collectors.toMap throws IllegalStateException if a key
     * repeats. It returns null, not an empty map, when there are no links.
     */
    private Map<Long,DynamicObject> prepareSimBills(Map<Long, Set<Long>> targetRowIdsMap){
        if (EmptyUtils.isEmpty(targetRowIdsMap)) {
            return null;
        }
        Set<Long> simBillEntryId = targetRowIdsMap.values().
                stream().flatMap(Collection::stream) .collect(Collectors.toSet());
        DynamicObjectCollection simBillEntry = QueryServiceHelper.query("sim_original_bill",
                "sim_original_bill_item.id entryId,sim_original_bill_item.issuedamount issuedamount," +
                        "sim_original_bill_item.fromissuedamount fromissuedamount",
                new QFilter[]{
                        new QFilter("sim_original_bill_item.id", QCP.in, simBillEntryId),
                });
        return simBillEntry.stream().collect(Collectors.toMap(sim -> sim.getLong("entryId"), sim -> sim));
    }


    /**
     * 获取结算方案信息map
     */
    private Map<String, Integer> getSettleSchemeInfoMap(List<Object> queryArgs, String sql, boolean isAr) {
        // Runs the manual settle-log aggregate for the window passed in. The while loop keeps the
        // last row's values. An aggregate without GROUP BY yields one row, and if no row arrived
        // the map would stay empty.
        return DbMocker.query(DBRoute.of(isAr ? "ar" : "ap"), sql, queryArgs.toArray(), e -> {
            Map<String,Integer> settleInfo = new HashMap<>(2);
            while (e.next()) {
                settleInfo.put("executecount",e.getInt("executecount"));
                settleInfo.put("settlerecordcount",e.getInt("settlerecordcount"));
                settleInfo.put("mainentrycount",e.getInt("mainentrycount"));
            }
            return settleInfo;
        });
    }

    /**
     * Same reading logic as the manual helper. The RPA SQL passed in exposes the same three column
     * aliases, so the key names match.
     */
    private Map<String, Integer> getRpaSettleSchemeInfoMap(List<Object> queryArgs, String sql, boolean isAr) {
        return DbMocker.query(DBRoute.of(isAr ? "ar" : "ap"), sql, queryArgs.toArray(), e -> {
            Map<String,Integer> settleInfo = new HashMap<>(2);
            while (e.next()) {
                settleInfo.put("executecount",e.getInt("executecount"));
                settleInfo.put("settlerecordcount",e.getInt("settlerecordcount"));
                settleInfo.put("mainentrycount",e.getInt("mainentrycount"));
            }
            return settleInfo;
        });
    }

    /**
     * Identical to the manual helper. The caller passes the wider window and the same manual SQL,
     * and the results feed only the displayed item values.
     */
    private Map<String, Integer> getNearlyMonthSettleSchemeInfoMap(List<Object> nearlyMonthQueryArgs, String sql, boolean isAr) {
        return DbMocker.query(DBRoute.of(isAr ? "ar" : "ap"), sql, nearlyMonthQueryArgs.toArray(), e -> {
            Map<String,Integer> settleInfo = new HashMap<>(2);
            while (e.next()) {
                settleInfo.put("executecount",e.getInt("executecount"));
                settleInfo.put("settlerecordcount",e.getInt("settlerecordcount"));
                settleInfo.put("mainentrycount",e.getInt("mainentrycount"));
            }
            return settleInfo;
        });
    }

    /**
     * Identical to the RPA helper but called with the wider window. Its three values are added to
     * the manual wider-window figures in the settlement collector.
     */
    private Map<String, Integer> getNearlyMonthRpaSettleSchemeInfoMap(List<Object> nearlyMonthQueryArgs, String sql, boolean isAr) {
        return DbMocker.query(DBRoute.of(isAr ? "ar" : "ap"), sql, nearlyMonthQueryArgs.toArray(), e -> {
            Map<String,Integer> settleInfo = new HashMap<>(2);
            while (e.next()) {
                settleInfo.put("executecount",e.getInt("executecount"));
                settleInfo.put("settlerecordcount",e.getInt("settlerecordcount"));
                settleInfo.put("mainentrycount",e.getInt("mainentrycount"));
            }
            return settleInfo;
        });
    }
}
