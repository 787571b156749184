/*
 * Serves a POST endpoint that checks payables or receivables journals for a set of organizations
 * over a date range, then returns one row per discrepancy with the counterparty filled in. The
 * request is validated step by step, and the first problem ends the call with a param_error or
 * no_data result. Organization and counterparty numbers are turned into ids and handed to
 * CheckJournalService, whose results enrichAsstactInfo then updates in place. Enrichment picks the
 * counterparty type and id fields by bill type, reads them from the bill or journal record, and
 * looks up number and name on the counterparty entity. A failed enrichment is only logged, so one
 * bad row never fails the response, while any other exception becomes an error result carrying its
 * message.
 */
package kd.fi.arapcommon.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.journal.CheckJournalService;
import kd.fi.arapcommon.journal.JournalCheckResult;

@ApiController(value = "CheckJournalApi", desc = "流水查验API")
public class CheckJournalApi implements IBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(CheckJournalApi.class);

    /**
     * Checks run in the order app, orgNumbers, startDate, endDate, so a request with several
     * problems reports only the first. asstactNumbers and asstactType work as a pair. Numbers
     * without a type are rejected, but a type without numbers is not checked here and still
     * reaches the service, with both id arrays left null.
     */
    @ApiPostMapping("/checkJournal")
    public CustomApiResult<@ApiResponseBody Object> checkJournal(
            @ApiParam(value = "app", required = true, example = "ap") String app,
            @ApiParam(value = "orgNumbers", required = true) List<String> orgNumbers,
            @ApiParam(value = "startDate", required = true, example = "2026-01-01") String startDate,
            @ApiParam(value = "endDate", required = true, example = "2026-04-30") String endDate,
            @ApiParam(value = "asstactNumbers", required = false) List<String> asstactNumbers,
            @ApiParam(value = "asstactType", required = false) String asstactType) {

        try {
            logger.info("---CheckJournalApi param---- app={}, orgNumbers={}, startDate={}, endDate={}, asstactNumbers={}, asstactType={}",
                    app, orgNumbers, startDate, endDate, asstactNumbers, asstactType);

            // 参数校验
            if (!"ap".equals(app) && !"ar".equals(app)) {
                // The comparison is case-sensitive, so "AP" or "Ar" is rejected.
                return CustomApiResult.fail("param_error", ResManager.loadKDString("app参数仅支持ap或ar", "CheckJournalApi_0", "fi-arapcommon", new Object[0]));
            }
            if (orgNumbers == null || orgNumbers.isEmpty()) {
                return CustomApiResult.fail("param_error", ResManager.loadKDString("orgNumbers不能为空", "CheckJournalApi_1", "fi-arapcommon", new Object[0]));
            }
            if (startDate == null || startDate.isEmpty()) {
                return CustomApiResult.fail("param_error", ResManager.loadKDString("startDate不能为空", "CheckJournalApi_2", "fi-arapcommon", new Object[0]));
            }
            if (endDate == null || endDate.isEmpty()) {
                return CustomApiResult.fail("param_error", ResManager.loadKDString("endDate不能为空", "CheckJournalApi_3", "fi-arapcommon", new Object[0]));
            }

            // 解析日期
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // A new formatter is built for each call, so it is never shared between requests.
            Date startDt;
            Date endDt;
            try {
                // SimpleDateFormat is lenient by default and parse(String) reads only a leading
                // date. An out-of-range month such as 13 rolls into the next year instead of
                // failing, and trailing text after a valid date is ignored.
                startDt = sdf.parse(startDate);
                endDt = sdf.parse(endDate);
            } catch (ParseException e) {
                return CustomApiResult.fail("param_error", ResManager.loadKDString("日期格式错误，请使用yyyy-MM-dd格式", "CheckJournalApi_4", "fi-arapcommon", new Object[0]));
            }

            // 根据组织number查询组织id
            DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name",
                    new QFilter[]{new QFilter("number", "in", orgNumbers)});

            // Numbers that match no organization are dropped silently. The call fails only when
            // none match, so a list holding one known and one unknown number goes on with a single
            // id.
            if (orgs.isEmpty()) {
                return CustomApiResult.fail("no_data", ResManager.loadKDString("未找到对应的组织", "CheckJournalApi_5", "fi-arapcommon", new Object[0]));
            }

            // The id order follows the query result, not the order of orgNumbers.
            Long[] orgIds = orgs.stream().map(o -> o.getLong("id")).toArray(Long[]::new);

            // 如果有指定往来户
            Long[] asstactIds = null;
            Long[] asstactMasterIds = null;
            if (asstactNumbers != null && !asstactNumbers.isEmpty()) {
                if (asstactType == null || asstactType.isEmpty()) {
                    return CustomApiResult.fail("param_error", ResManager.loadKDString("指定往来户时必须同时指定往来类型(asstactType)", "CheckJournalApi_6", "fi-arapcommon", new Object[0]));
                }
                // Returns null only when no counterparty with those numbers exists in the
                // asstactType entity.
                Long[][] idsAndMasterIds = resolveAsstactIdsAndMasterIds(asstactNumbers, asstactType);
                if (idsAndMasterIds == null) {
                    return CustomApiResult.fail("no_data", ResManager.loadKDString("未找到对应的往来户", "CheckJournalApi_7", "fi-arapcommon", new Object[0]));
                }
                asstactIds = idsAndMasterIds[0];
                asstactMasterIds = idsAndMasterIds[1];
            }

            // 执行查验
            CheckJournalService service = new CheckJournalService(orgIds, startDt, endDt, app, asstactIds, asstactMasterIds, asstactType);
            // Each returned row is changed in place by the enrichment step below before it is
            // mapped.
            List<JournalCheckResult> results = service.check(app);

            // 补充往来户类型、编码和名称
            enrichAsstactInfo(results);

            // 转换为响应格式
            List<Map<String, Object>> resultList = new ArrayList<>(results.size());
            // Every row becomes a flat map with fixed keys. The three asstact values stay as the
            // service set them, possibly null, when enrichment found nothing.
            for (JournalCheckResult r : results) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("billType", r.getBillType());
                map.put("billNo", r.getBillNo());
                map.put("errorType", r.getErrorType());
                map.put("supplement", r.getSupplement());
                map.put("billDate", r.getBillDate());
                map.put("journalBizDate", r.getJournalBizDate());
                map.put("billAmt", r.getBillAmt());
                map.put("journalAmt", r.getJournalAmt());
                map.put("asstactType", r.getAsstactType());
                map.put("asstactNumber", r.getAsstactNumber());
                map.put("asstactName", r.getAsstactName());
                resultList.add(map);
            }

            // 返回结果
            Map<String, Object> summaryResult = new HashMap<>(8);
            summaryResult.put("app", app);
            summaryResult.put("startDate", startDate);
            summaryResult.put("endDate", endDate);
            // Counts discrepancy rows, so one bill with several problems adds more than one.
            summaryResult.put("totalCount", resultList.size());
            summaryResult.put("results", resultList);

            return CustomApiResult.success(summaryResult);

        } catch (Exception e) {
            logger.error("CheckJournalApi执行异常", e);
            // getMessage can be null, for example for a bare NullPointerException, in which case
            // the failure carries no text.
            return CustomApiResult.fail("error", e.getMessage());
        }
    }

    /**
     * 根据往来户number查询id和masterid
     * 返回 [ids数组, masterIds数组]，未找到时返回null
     */
    protected Long[][] resolveAsstactIdsAndMasterIds(List<String> asstactNumbers, String asstactType) {
        // asstactType is used directly as the entity key, so it must name an entity with id,
        // masterid and number fields. A failure from this query reaches the endpoint's outer catch
        // and becomes an error result.
        DynamicObjectCollection asstacts = QueryServiceHelper.query(asstactType, "id,masterid",
                new QFilter[]{new QFilter("number", "in", asstactNumbers)});
        if (asstacts == null || asstacts.isEmpty()) {
            return null;
        }
        List<Long> idList = new ArrayList<>(asstacts.size());
        List<Long> masterIdList = new ArrayList<>(asstacts.size());
        // Both lists are filled in one pass, so index i of the ids array and of the masterIds
        // array always describes the same record.
        for (DynamicObject asstact : asstacts) {
            long id = asstact.getLong("id");
            long masterId = asstact.getLong("masterid");
            idList.add(id);
            // masterid为0时用id代替
            masterIdList.add(masterId != 0 ? masterId : id);
        }
        return new Long[][]{
                idList.toArray(new Long[0]),
                masterIdList.toArray(new Long[0])
        };
    }

    /**
     * 批量补充往来户信息
     */
    protected void enrichAsstactInfo(List<JournalCheckResult> results) {
        // Works row by row, so each row may cost up to two queries. Rows are enriched in list
        // order, and a failure on one row does not stop the others.
        for (JournalCheckResult r : results) {
            enrichAsstactInfo(r);
        }
    }

    /**
     * 单行补充往来户信息（流水类型查流水记录，其他按单据类型查单据）
     */
    protected void enrichAsstactInfo(JournalCheckResult result) {
        String billType = result.getBillType();
        String billNo = result.getBillNo();

        // Rows without a bill type or number cannot be looked up and keep their counterparty
        // fields unchanged.
        if (billType == null || billNo == null) {
            return;
        }

        try {
            // 流水类型（ap_journal/ar_journal）：直接查流水记录的字段
            if ("ap_journal".equals(billType) || "ar_journal".equals(billType)) {
                // For journal rows, billNo holds the journal record id, not a bill number, so
                // these rows need a lookup by id.
                enrichAsstactFromJournal(result);
                return;
            }

            // 资金付款单：往来户在 payee/payeetype
            if ("cas_paybill".equals(billType)) {
                // Only the first bill with a matching billno is used, and no organization filter
                // is applied, so if two bills share a number the first one returned wins.
                DynamicObjectCollection bills = QueryServiceHelper.query(billType, "payeetype,payee",
                        new QFilter[]{new QFilter("billno", "=", billNo)});
                if (bills != null && !bills.isEmpty()) {
                    DynamicObject bill = bills.get(0);
                    String payeeType = bill.getString("payeetype");
                    // The type is set before the counterparty lookup, so a row can end up with a
                    // type but no number or name when that lookup finds nothing.
                    result.setAsstactType(payeeType);
                    Object payeeId = bill.get("payee");
                    if (payeeType != null && payeeId != null) {
                        // The stored payee type value doubles as the entity key for the name and
                        // number query.
                        DynamicObjectCollection payeeObjs = QueryServiceHelper.query(payeeType, "number,name",
                                new QFilter[]{new QFilter("id", "=", payeeId)});
                        if (payeeObjs != null && !payeeObjs.isEmpty()) {
                            result.setAsstactNumber(payeeObjs.get(0).getString("number"));
                            result.setAsstactName(payeeObjs.get(0).getString("name"));
                        }
                    }
                }
            } 
            // 资金收款单：往来户在 payer/payertype
            else if ("cas_recbill".equals(billType)) {
                // Collection bills keep the counterparty in the payer pair instead of payee.
                // Otherwise this branch works the same as the payment branch.
                DynamicObjectCollection bills = QueryServiceHelper.query(billType, "payertype,payer",
                        new QFilter[]{new QFilter("billno", "=", billNo)});
                if (bills != null && !bills.isEmpty()) {
                    DynamicObject bill = bills.get(0);
                    String payerType = bill.getString("payertype");
                    result.setAsstactType(payerType);
                    Object payerId = bill.get("payer");
                    if (payerType != null && payerId != null) {
                        DynamicObjectCollection payerObjs = QueryServiceHelper.query(payerType, "number,name",
                                new QFilter[]{new QFilter("id", "=", payerId)});
                        if (payerObjs != null && !payerObjs.isEmpty()) {
                            result.setAsstactNumber(payerObjs.get(0).getString("number"));
                            result.setAsstactName(payerObjs.get(0).getString("name"));
                        }
                    }
                }
            } 
            // ap_paidbill：往来户在 payeetype/payee
            else if ("ap_paidbill".equals(billType)) {
                // Same field pair and steps as the cas_paybill branch.
                DynamicObjectCollection bills = QueryServiceHelper.query(billType, "payeetype,payee",
                        new QFilter[]{new QFilter("billno", "=", billNo)});
                if (bills != null && !bills.isEmpty()) {
                    DynamicObject bill = bills.get(0);
                    String payeeType = bill.getString("payeetype");
                    result.setAsstactType(payeeType);
                    Object payeeId = bill.get("payee");
                    if (payeeType != null && payeeId != null) {
                        DynamicObjectCollection payeeObjs = QueryServiceHelper.query(payeeType, "number,name",
                                new QFilter[]{new QFilter("id", "=", payeeId)});
                        if (payeeObjs != null && !payeeObjs.isEmpty()) {
                            result.setAsstactNumber(payeeObjs.get(0).getString("number"));
                            result.setAsstactName(payeeObjs.get(0).getString("name"));
                        }
                    }
                }
            } else {
                // 其他单据：往来户在 asstacttype/asstact
                DynamicObjectCollection bills = QueryServiceHelper.query(billType, "asstacttype,asstact",
                        new QFilter[]{new QFilter("billno", "=", billNo)});
                // Any other bill type must have asstacttype and asstact fields. If it lacks them,
                // the query fails and the catch below only logs it.
                if (bills != null && !bills.isEmpty()) {
                    DynamicObject bill = bills.get(0);
                    String asstactType = bill.getString("asstacttype");
                    result.setAsstactType(asstactType);
                    Object asstactId = bill.get("asstact");
                    if (asstactType != null && asstactId != null) {
                        DynamicObjectCollection asstactObjs = QueryServiceHelper.query(asstactType, "number,name",
                                new QFilter[]{new QFilter("id", "=", asstactId)});
                        if (asstactObjs != null && !asstactObjs.isEmpty()) {
                            result.setAsstactNumber(asstactObjs.get(0).getString("number"));
                            result.setAsstactName(asstactObjs.get(0).getString("name"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Passing the exception as the last argument lets the logger record its stack trace.
            // The row keeps whatever fields were set before the failure.
            logger.warn("查询往来户信息失败: billType={}, billNo={}", billType, billNo, e);
        }
    }

    /**
     * 从流水记录补充往来户信息（ap_journal/ar_journal）
     * billNo此时是流水记录的id，直接查流水表
     */
    protected void enrichAsstactFromJournal(JournalCheckResult result) {
        // The id is parsed as a long. A non-numeric value raises NumberFormatException, which the
        // catch below logs.
        String billNo = result.getBillNo();  // 流水记录id
        String journalEntityKey = result.getBillType();  // ap_journal 或 ar_journal

        try {
            // 按id直接查流水表
            Long journalId = Long.parseLong(billNo);
            DynamicObjectCollection journals = QueryServiceHelper.query(journalEntityKey, 
                    "asstacttype,asstact,sourcebilltype",
                    new QFilter[]{new QFilter("id", "=", journalId)});
            if (journals != null && !journals.isEmpty()) {
                DynamicObject journal = journals.get(0);
                String asstactType = journal.getString("asstacttype");
                result.setAsstactType(asstactType);
                Object asstactId = journal.get("asstact");
                if (asstactType != null && asstactId != null) {
                    DynamicObjectCollection asstactObjs = QueryServiceHelper.query(asstactType, "number,name",
                            new QFilter[]{new QFilter("id", "=", asstactId)});
                    if (asstactObjs != null && !asstactObjs.isEmpty()) {
                        result.setAsstactNumber(asstactObjs.get(0).getString("number"));
                        result.setAsstactName(asstactObjs.get(0).getString("name"));
                    }
                }
            } else {
                // A missing journal record leaves the row unchanged and is logged at info level,
                // not treated as an error.
                logger.info("流水记录未找到: journalType={}, id={}", journalEntityKey, billNo);
            }
        } catch (Exception e) {
            logger.warn("从流水查询往来户信息失败: journalType={}, id={}", journalEntityKey, billNo, e);
        }
    }
}
