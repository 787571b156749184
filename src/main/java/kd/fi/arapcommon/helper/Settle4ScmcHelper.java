/*
 * Sends settlement write-back rows to the "scmc" application's services for purchase orders,
 * outsourcing orders (entity sctm_scpo), purchase contracts, sales orders and sales contracts. The
 * dispatchers writeBackPurOrderOrContract and writeBackSalOrderOrContract sort incoming rows by
 * their core bill entity. They then call the per-target methods inside one TX.required
 * transaction, so that a failure on a later target rolls back the earlier ones. Each per-target
 * method does one of two things. It either wraps the rows in a CommonParam under "list" and
 * registers them through ECServiceHelper.beginAndRegisterWithBusInfo, or it calls
 * DispatchServiceHelper.invokeBizService inside a requiresNew transaction. Several targets act
 * only when ECServiceSwitch is on and otherwise send nothing, while newWriteBackPurAndCon hands
 * settlement records to a strategy object chosen by settle relation.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceSwitch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.service.settle.callscmc.CallOrderConServiceFactory;
import kd.fi.arapcommon.service.settle.callscmc.ICallOrderConInvoker;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class Settle4ScmcHelper {
    private static final Log logger = LogFactory.getLog(Settle4ScmcHelper.class);
    /**
     * Maximum number of rows per batch in groupListBySeq; writeBackSalOrderRecAmt sends each batch
     * of at most this many rows as a separate call.
     */
    private static int BATCH_SIZE = 1000;

    /**
     * 采购订单反填处理
     * 开启分布式事务时统一提交，否则调用统一接口，用本地事务进行处理
     */
    public static void writeBackPmOrderBillEntry(List<Map<String, Object>> rowList, boolean settle) {
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        // Tags the rows before branching, so the registered payload and the direct service call
        // both carry whatever addIdempotentParam adds; this method sets no "uniquekey" the way the
        // EC-only methods below do.
        IdempotentParamHelper.addIdempotentParam(rowList);
        logger.info("writeBackPmOrderBillEntry.isSettleWbOrderAndConOpened() is :  " + ECServiceHelper.isSettleWbOrderAndConOpened());
        // This uses ECServiceHelper.isSettleWbOrderAndConOpened, a different check from the
        // ECServiceSwitch.isOpened used by the pay-plan and amount methods below; changing one
        // does not change the other.
        if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
            // 加上分布式事务统一提交
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            // Distinct non-null ArApBillId values in first-seen order; rows without an id still
            // travel in the payload but add nothing here. The ids are passed as the last argument
            // of the registration call.
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct()
                    .collect(Collectors.toList());
            logger.info("writeBackPmOrderBillEntry-maybe-lock-billid: " + arApBillIds);
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_settle", "ap_settle_wborder", "scmc", "pm",
                    "WbApQtyAndAmountService", param, "", arApBillIds);
        } else {
            // Local fallback: a requiresNew transaction wraps the direct call to WbApQtyAndAmount
            // on PurFiService, so the work is not joined to the caller's transaction.
            try (TXHandle tx = TX.requiresNew("writeBackPmOrderBillEntry")) {
                try {
                    // A null reply counts as success. Any reply whose "success" is not
                    // Boolean.TRUE becomes a KDBizException carrying "message"; a missing key or
                    // the string "true" also fails, and a missing message gives the text "null".
                    Map<String, Object> result = (Map) DispatchServiceHelper.invokeBizService("scmc", "pm",
                            "PurFiService", "WbApQtyAndAmount", new Object[]{rowList});
                    if (result != null) {
                        if (!Boolean.TRUE.equals(result.get("success"))) {
                            throw new KDBizException(String.valueOf(result.get("message")));
                        }
                    }
                } catch (Exception e) {
                    // The rollback mark must come before the rethrow so that closing tx does not
                    // commit partial work; the KDBizException thrown just above also passes
                    // through here.
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 采购订单付款计划金额反填处理，仅在开启分布式事务时执行
     */
    public static void writeBackPmOrderPayPlanAmt(List<Map<String, Object>> rowList) {
        // Pay-plan write-back has no local fallback: with ECServiceSwitch off, the list is left
        // untouched and nothing is sent.
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackPmOrderPayPlanAmt.isOpened() is :  " + ECServiceSwitch.isOpened());
        if (ECServiceSwitch.isOpened()) {
            // One global id is stamped on every row as "uniquekey", overwriting any earlier value;
            // the maps are changed in place, so the caller's rows carry it afterwards.
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            // 加上分布式事务统一提交
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct()
                    .collect(Collectors.toList());
            logger.info("writeBackPmOrderOtherAmt-maybe-lock-billid: " + arApBillIds);
            // Registered under "pay_wbpuramount" with a null second argument, unlike the
            // "ap_settle"/"ap_settle_wborder" pair used for settlement write-back.
            ECServiceHelper.beginAndRegisterWithBusInfo("pay_wbpuramount", null, "scmc", "pm",
                    "WbPayPlanPayAmountService", param, "", arApBillIds);
        }
    }

    /**
     * 采购订单金额反填处理，仅在开启分布式事务时执行
     */
    public static void writeBackPmOrderOtherAmt(List<Map<String, Object>> rowList, boolean settle) {
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackPmOrderOtherAmt.isSettleWbOrderAndConOpened() is :  " + ECServiceSwitch.isOpened());
        // EC-only: with the switch off, the method only logs and returns.
        if (ECServiceSwitch.isOpened()) {
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            // 加上分布式事务统一提交
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            // settleRelation is read from the first row only and sent beside the list; the empty
            // check above guarantees get(0) exists, and other rows' values are not compared.
            param.put("settleRelation", rowList.get(0).get("settleRelation"));
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct()
                    .collect(Collectors.toList());
            logger.info("writeBackPmOrderOtherAmt-maybe-lock-billid: " + arApBillIds);
            // Shares the ap_settle keys with writeBackPmOrderBillEntry but targets
            // WbPayAmountService; writeBackPurOrderOrContract picks between the two by
            // settleRelation.
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_settle", "ap_settle_wborder", "scmc", "pm",
                    "WbPayAmountService", param, "", arApBillIds);
        }
    }

    /**
     * 委外订单反填处理，仅在开启分布式事务时执行
     */
    public static void writeBackScpoOrderBillEntry(List<Map<String, Object>> rowList, boolean settle) {
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackScpoOrderBillEntry.isSettleWbOrderAndConOpened() is :  " + ECServiceSwitch.isOpened());
        // Unlike the purchase-order counterpart, this has no local fallback and no idempotent
        // tagging; the rows only get the shared "uniquekey".
        if (ECServiceSwitch.isOpened()) {
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            // 加上分布式事务统一提交
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct()
                    .collect(Collectors.toList());
            logger.info("writeBackScpoOrderBillEntry-maybe-lock-billid: " + arApBillIds);
            // Targets "sctm" with key "ap_settle_wbscpoorder" rather than the "pm" keys used for
            // purchase orders.
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_settle", "ap_settle_wbscpoorder", "scmc", "sctm",
                    "WbApQtyAndAmount4SctmService", param, "", arApBillIds);
        }
    }

    /**
     * 委外订单付款计划金额反填处理，仅在开启分布式事务时执行
     */
    public static void writeBackScpoOrderPayPlanAmt(List<Map<String, Object>> rowList) {
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackScpoOrderPayPlanAmt.isOpened() is :  " + ECServiceSwitch.isOpened());
        // Outsourcing pay-plan write-back, again EC-only; it is reached only for pre-pay rows
        // whose entity is sctm_scpo.
        if (ECServiceSwitch.isOpened()) {
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            // 加上分布式事务统一提交
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct()
                    .collect(Collectors.toList());
            logger.info("writeBackScpoOrderPayPlanAmt-maybe-lock-billid: " + arApBillIds);
            // Registered under "pay_wbplanamount", distinct from the purchase-order key
            // "pay_wbpuramount".
            ECServiceHelper.beginAndRegisterWithBusInfo("pay_wbplanamount", null, "scmc", "sctm",
                    "WbPayPlanPayAmount4SctmService", param, "", arApBillIds);
        }
    }

    /**
     * 委外订单金额反填处理，仅在开启分布式事务时执行
     */
    public static void writeBackScpoOrderOtherAmt(List<Map<String, Object>> rowList, boolean settle) {
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackScpoOrderOtherAmt.isSettleWbOrderAndConOpened() is :  " + ECServiceSwitch.isOpened());
        // EC-only counterpart of writeBackPmOrderOtherAmt for sctm_scpo rows.
        if (ECServiceSwitch.isOpened()) {
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            // 加上分布式事务统一提交
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            // As with purchase orders, only the first row's settleRelation is sent for the whole
            // list.
            param.put("settleRelation", rowList.get(0).get("settleRelation"));
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct()
                    .collect(Collectors.toList());
            logger.info("writeBackScpoOrderOtherAmt-maybe-lock-billid: " + arApBillIds);
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_settle", "ap_settle_wbscpoorder", "scmc", "sctm",
                    "WbPayAmount4SctmService", param, "", arApBillIds);
        }
    }

    /**
     * 采购合同反填处理
     * 开启分布式事务时统一提交，否则调用统一接口，用本地事务进行处理
     */
    public static void writeBackContractBillEntry(List<Map<String, Object>> rowList, boolean settle) {
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        // Tagged before branching, as in writeBackPmOrderBillEntry, so both paths send tagged
        // rows.
        IdempotentParamHelper.addIdempotentParam(rowList);
        logger.info("writeBackContractBillEntry.isSettleWbOrderAndConOpened() is :  " + ECServiceHelper.isSettleWbOrderAndConOpened());
        if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
            // 加上分布式事务统一提交
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            // "method" selects the PurConmService operation because both contract write-backs
            // register against the same service: "wbPurContAp" here, "wbPurContAmount" in
            // writeBackContractOtherAmt.
            param.put("method", "wbPurContAp");
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct()
                    .collect(Collectors.toList());
            logger.info("writeBackContractBillEntry-maybe-lock-billid: " + arApBillIds);
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_settle", "ap_settle_wbconm", "scmc", "conm",
                    "PurConmService", param, "", arApBillIds);
        } else {
            try (TXHandle tx = TX.requiresNew("writeBackContractBillEntry")) {
                try {
                    // The reply is ignored; only an exception fails this write-back, unlike the
                    // success-flag check in writeBackPmOrderBillEntry.
                    DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService", "wbPurContAp", new Object[]{rowList});
                } catch (Exception e) {
                    // The message is logged at info before rollback, and the exception is still
                    // rethrown to the caller.
                    logger.info("writeBackContractBillEntry use ordinary interface , " + e.getMessage());
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 采购合同金额反填处理，仅在开启分布式事务时执行
     */
    public static void writeBackContractOtherAmt(List<Map<String, Object>> rowList, boolean settle) {
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackContractOtherAmt.isSettleWbOrderAndConOpened() is :  " + ECServiceSwitch.isOpened());
        // EC-only; with ECServiceSwitch off, contract amounts are not written back by this method.
        if (ECServiceSwitch.isOpened()) {
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            // 加上分布式事务统一提交
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            param.put("method", "wbPurContAmount");
            // Like the other OtherAmt methods, the relation comes from the first row alone.
            param.put("settleRelation", rowList.get(0).get("settleRelation"));
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct()
                    .collect(Collectors.toList());
            logger.info("writeBackContractOtherAmt-maybe-lock-billid: " + arApBillIds);
            // The first row's scene routes the whole list: "pre_pay_writeback" goes to
            // "pay_wbconamount", and anything else, including null, goes to
            // ap_settle/ap_settle_wbconm. Example: pre-pay purchase rows leave settleRelation as
            // "" in writeBackPurOrderOrContract, so they arrive here, and a first row with that
            // scene takes the pay branch.
            if ("pre_pay_writeback".equals(rowList.get(0).get("scene"))) {
                ECServiceHelper.beginAndRegisterWithBusInfo("pay_wbconamount", null, "scmc", "conm", "PurConmService",
                        param, "", arApBillIds);
            } else {
                ECServiceHelper.beginAndRegisterWithBusInfo("ap_settle", "ap_settle_wbconm", "scmc", "conm",
                        "PurConmService", param, "", arApBillIds);
            }
        }
    }

    /**
     * Writes sales order receipt amounts back in batches of at most BATCH_SIZE rows, and each
     * batch separately takes the EC or the local-transaction path. Example: 2500 rows become seq 1
     * and 2 with 1000 rows each and seq 3 with 500, giving three registrations or three service
     * calls.
     */
    public static void writeBackSalOrderRecAmt(List<Map<String, Object>> rowList, boolean settle) {
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackSalOrderRecAmt.isSettleWbOrderAndConOpened() is :  " + ECServiceHelper.isSettleWbOrderAndConOpened());
        // 对应结算记录，若查询结果太大，单据数量太多，则分页回传，此处将其拆分为多笔回传
        Map<Integer, List<Map<String, Object>>> groupListMap = groupListBySeq(rowList);
        for (Map.Entry<Integer, List<Map<String, Object>>> map : groupListMap.entrySet()) {
            Integer seq = map.getKey();
            List<Map<String, Object>> list = map.getValue();
            logger.info("writeBackSalOrderRecAmt - groupListMap.size is : " + groupListMap.size() + " current Seq is" + seq);
            // The switch is re-read for every batch rather than once per call.
            if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
                writeBackSalOrderRecAmtEC(list);
            } else {
                writeBackSalOrderRecAmtTX(list);
            }
        }
    }

    /**
     * EC path for one batch. Each batch gets its own uniquekey, so rows in different batches carry
     * different keys; "wbSOAmount" selects the SalWbService operation.
     */
    private static void writeBackSalOrderRecAmtEC(List<Map<String, Object>> list) {
        long uniqueKey = DB.genGlobalLongId();
        for (Map<String, Object> param : list) {
            param.put("uniquekey", uniqueKey);
        }
        // 加上分布式事务统一提交
        CommonParam param = new CommonParam();
        param.put("list", list);
        param.put("method", "wbSOAmount");
        List<Object> arApBillIds = list.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct()
                .collect(Collectors.toList());
        logger.info("writeBackSalOrderRecAmt-maybe-lock-billid: " + arApBillIds);
        ECServiceHelper.beginAndRegisterWithBusInfo("ar_settle", "ar_settle_wborder", "scmc", "sm",
                "SalWbService", param, "", arApBillIds);
    }

    /**
     * Local path for one batch. Idempotent tagging happens here, per batch and inside the
     * transaction, rather than once on the whole list as in writeBackSalConRecAmt.
     */
    private static void writeBackSalOrderRecAmtTX(List<Map<String, Object>> list) {
        try (TXHandle tx = TX.requiresNew("writeBackSalOrderRecAmt")) {
            try {
                IdempotentParamHelper.addIdempotentParam(list);
                DispatchServiceHelper.invokeBizService("scmc", "sm", "SalWbService", "wbSOAmount", new Object[]{list});
            } catch (Exception e) {
                logger.info("writeBackSalOrderRecAmt use ordinary interface , " + e.getMessage());
                tx.markRollback();
                throw e;
            }
        }
    }


    /**
     * 销售合同反填处理
     * 开启分布式事务时统一提交，否则调用统一接口，用本地事务进行处理
     */
    public static void writeBackSalConRecAmt(List<Map<String, Object>> rowList, boolean settle) {

        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        // Tagging precedes the branch, so the EC payload and the direct call both see the tagged
        // rows.
        IdempotentParamHelper.addIdempotentParam(rowList);
        logger.info("writeBackSalConRecAmt.isSettleWbOrderAndConOpened() is :  " + ECServiceHelper.isSettleWbOrderAndConOpened());
        if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
            // 加上分布式事务统一提交
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            // "wbSalContAmount" here versus "wbSalContAr" in disposeSaleCont; both target
            // SalConmService on "conm".
            param.put("method", "wbSalContAmount");
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct()
                    .collect(Collectors.toList());
            logger.info("writeBackSalConRecAmt-maybe-lock-billid: " + arApBillIds);
            ECServiceHelper.beginAndRegisterWithBusInfo("ar_settle", "ar_settle_wbconm", "scmc", "conm",
                    "SalConmService", param, "", arApBillIds);
        } else {
            try (TXHandle tx = TX.requiresNew("writeBackSalConRecAmt")) {
                try {
                    DispatchServiceHelper.invokeBizService("scmc", "conm", "SalConmService", "wbSalContAmount", new Object[]{rowList});
                } catch (Exception e) {
                    logger.info("writeBackSalConRecAmt use ordinary interface , " + e.getMessage());
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 销售订单或合同反填
     * 订单与合同的反填在同一事务中处理
     */
    public static void writeBackSalOrderOrContract(List<Map<String, Object>> paramList, boolean settle) {
        // Logged before the empty check, so even empty calls leave this entry.
        logger.info("writeBackSalOrderOrContract in ");
        if (EmptyUtils.isEmpty(paramList)) {
            return;
        }
        //例如，当结算引用到订单，且订单反填成功；但结算引用到合同，反填合同抛错，则订单反填全部回滚。
        try (TXHandle tx = TX.required("writeBackSalOrderOrContract")) {
            try {
                List<Map<String, Object>> salOrderSettleParamList = new ArrayList(64);
                List<Map<String, Object>> salConmSettleParamList = new ArrayList(64);
                String settleRelation = "";
                for (Map<String, Object> param : paramList) {
                    // Only arMainBillEntity is read. Rows without it are skipped and also leave
                    // settleRelation unchanged.
                    Object coreBillType = param.get("arMainBillEntity");
                    if (ObjectUtils.isEmpty(coreBillType)) {
                        continue;
                    }
                    // A sales order row goes into both lists, so it is written back to the order
                    // side and again to the contract side; conm_salcontract rows go to the
                    // contract side only.
                    if ("sm_salorder".equals(coreBillType)) {
                        salOrderSettleParamList.add(param);
                        salConmSettleParamList.add(param);
                    }
                    // Rows with any other entity value join no list, but they still set
                    // settleRelation below.
                    if ("conm_salcontract".equals(coreBillType)) {
                        salConmSettleParamList.add(param);
                    }
                    // Overwritten for every kept row, so the last kept row decides for all.
                    // String.valueOf turns a missing value into "null", which never equals ARSELF.
                    settleRelation = String.valueOf(param.get("settleRelation"));
                }
                if (!salOrderSettleParamList.isEmpty()) {
                    // ARSELF sends order rows to disposeArToSalOrder ("wbSOAr"); any other
                    // relation sends them to writeBackSalOrderRecAmt ("wbSOAmount") in batches.
                    if (SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {
                        disposeArToSalOrder(salOrderSettleParamList, settle);
                    } else {
                        writeBackSalOrderRecAmt(salOrderSettleParamList, settle);
                    }
                }
                // The contract side runs after the order side. ARSELF picks disposeSaleCont
                // ("wbSalContAr"), and any other relation picks writeBackSalConRecAmt
                // ("wbSalContAmount").
                if (!salConmSettleParamList.isEmpty()) {
                    if (SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {
                        disposeSaleCont(salConmSettleParamList, settle);
                    } else {
                        writeBackSalConRecAmt(salConmSettleParamList, settle);
                    }
                }
            } catch (Exception e) {
                // Marked for rollback and rethrown, so the caller still sees the failure.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 采购订单或合同反填
     * 订单、委外订单与合同的反填在同一事务中处理
     */
    public static void writeBackPurOrderOrContract(List<Map<String, Object>> paramList, boolean settle) {
        logger.info("writeBackPurOrderOrContract - in ");
        if (EmptyUtils.isEmpty(paramList)) {
            return;
        }
        //例如，当结算引用到订单，且订单反填成功；但结算引用到合同，反填合同抛错，则订单反填全部回滚。
        try (TXHandle tx = TX.required("writeBackPurOrderOrContract")) {
            try {
                List<Map<String, Object>> purOrderSettleParamList = new ArrayList(64);
                List<Map<String, Object>> purOrderPrePayParamList = new ArrayList(64);
                List<Map<String, Object>> purConmSettleParamList = new ArrayList(64);
                List<Map<String, Object>> scpoOrderSettleParamList = new ArrayList(64);
                List<Map<String, Object>> scpoOrderPrePayParamList = new ArrayList(64);
                String settleRelation = "";
                for (Map<String, Object> param : paramList) {
                    // The core entity is the first non-empty value among mainBillEntity,
                    // mainbillentity, apMainBillEntity, apbill_mainbillentity and
                    // paybill_mainbillentity. Example: a row holding only apbill_mainbillentity =
                    // "conm_purcontract" resolves to that value after three fallbacks.
                    Object coreBillType = EmptyUtils.isNotEmpty(param.get("mainBillEntity")) ?
                            param.get("mainBillEntity") : param.get("mainbillentity");
                    coreBillType = EmptyUtils.isNotEmpty(coreBillType) ? coreBillType : param.get("apMainBillEntity");
                    coreBillType = EmptyUtils.isNotEmpty(coreBillType) ? coreBillType : param.get("apbill_mainbillentity");
                    coreBillType = EmptyUtils.isNotEmpty(coreBillType) ? coreBillType : param.get("paybill_mainbillentity");
                    // Pre-pay rows are routed apart from settlement rows and skip the
                    // settleRelation update via continue. Purchase-order pre-pay rows also join
                    // the contract list; sctm_scpo pre-pay rows do not.
                    if ("pre_pay_writeback".equals(param.get("scene"))) {
                        if ("pm_purorderbill".equals(coreBillType)) {
                            purOrderPrePayParamList.add(param);
                            purConmSettleParamList.add(param);
                        }
                        if ("conm_purcontract".equals(coreBillType)) {
                            purConmSettleParamList.add(param);
                        }
                        if ("sctm_scpo".equals(coreBillType)) {
                            scpoOrderPrePayParamList.add(param);
                        }
                        continue;
                    }
                    // Settlement rows: purchase order rows feed both the order and contract lists,
                    // contract rows feed only the contract list, and sctm_scpo rows feed only
                    // their own list.
                    if ("pm_purorderbill".equals(coreBillType)) {
                        purOrderSettleParamList.add(param);
                        purConmSettleParamList.add(param);
                    }
                    if ("conm_purcontract".equals(coreBillType)) {
                        purConmSettleParamList.add(param);
                    }
                    if ("sctm_scpo".equals(coreBillType)) {
                        scpoOrderSettleParamList.add(param);
                    }
                    // The last settlement row decides. If every row is pre-pay, the value stays ""
                    // and APSELF never matches, so contract rows go to writeBackContractOtherAmt.
                    settleRelation = String.valueOf(param.get("settleRelation"));
                }

                // Call order inside tx: purchase and outsourcing pay plans first, then purchase
                // orders, outsourcing orders and finally contracts.
                if (!purOrderPrePayParamList.isEmpty()) {
                    writeBackPmOrderPayPlanAmt(purOrderPrePayParamList);
                }
                if (!scpoOrderPrePayParamList.isEmpty()) {
                    writeBackScpoOrderPayPlanAmt(scpoOrderPrePayParamList);
                }
                if (!purOrderSettleParamList.isEmpty()) {
                    // APSELF uses the BillEntry methods (quantity and amount); any other relation
                    // uses the OtherAmt methods, which also carry the first row's settleRelation.
                    if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
                        writeBackPmOrderBillEntry(purOrderSettleParamList, settle);
                    } else {
                        writeBackPmOrderOtherAmt(purOrderSettleParamList, settle);
                    }
                }
                if (!scpoOrderSettleParamList.isEmpty()) {
                    if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
                        writeBackScpoOrderBillEntry(scpoOrderSettleParamList, settle);
                    } else {
                        writeBackScpoOrderOtherAmt(scpoOrderSettleParamList, settle);
                    }
                }
                // The contract list can mix pre-pay and settlement rows in input order, and
                // writeBackContractOtherAmt routes the whole list by the first row's scene.
                if (!purConmSettleParamList.isEmpty()) {
                    if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
                        writeBackContractBillEntry(purConmSettleParamList, settle);
                    } else {
                        writeBackContractOtherAmt(purConmSettleParamList, settle);
                    }
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 销售应收反填
     * 开启分布式事务时统一提交，否则调用统一接口，用本地事务进行处理
     */
    public static void disposeArToSalOrder(List<Map<String, Object>> params, boolean settle) {
        // Only an empty list is skipped; params must not be null, since size() is called on it
        // directly.
        if (params.size() > 0) {
            IdempotentParamHelper.addIdempotentParam(params);
            if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
                logger.info("disposeArToSalOrder-consistency-true");
                // 加上分布式事务统一提交
                CommonParam param = new CommonParam();
                param.put("list", params);
                // "wbSOAr" selects the SalWbService operation, under the same
                // ar_settle/ar_settle_wborder keys as writeBackSalOrderRecAmtEC.
                param.put("method", "wbSOAr");
                List<Object> arApBillIds = params.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId"))
                        .distinct().collect(Collectors.toList());
                logger.info("disposeArToSalOrder-maybe-lock-billid: " + arApBillIds);
                ECServiceHelper.beginAndRegisterWithBusInfo("ar_settle", "ar_settle_wborder", "scmc", "sm",
                        "SalWbService", param, "", arApBillIds);
            } else {
                // The transaction name "settleinvokeScmc" is shared by all three dispose methods.
                try (TXHandle tx = TX.requiresNew("settleinvokeScmc")) {
                    try {
                        DispatchServiceHelper.invokeBizService("scmc", "sm", "SalWbService", "wbSOAr", new Object[]{params});
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * 销售应收反填处理--销售收款确认单
     * 开启分布式事务时统一提交，否则调用统一接口，用本地事务进行处理
     */
    public static void disposeArRevcfmToSalOrder(List<Map<String, Object>> params) {
        // Receipt-confirmation variant of disposeArToSalOrder: same service and keys, but method
        // "wbSORevCfm" and no settle flag. params must not be null.
        if (params.size() > 0) {
            IdempotentParamHelper.addIdempotentParam(params);
            if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
                logger.info("disposeArRevcfmToSalOrder-consistency-true");
                // 加上分布式事务统一提交
                CommonParam param = new CommonParam();
                param.put("list", params);
                param.put("method", "wbSORevCfm");
                List<Object> arApBillIds = params.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId"))
                        .distinct().collect(Collectors.toList());
                logger.info("disposeArRevcfmToSalOrder-maybe-lock-billid: " + arApBillIds);
                ECServiceHelper.beginAndRegisterWithBusInfo("ar_settle", "ar_settle_wborder", "scmc", "sm",
                        "SalWbService", param, "", arApBillIds);
            } else {
                try (TXHandle tx = TX.requiresNew("settleinvokeScmc")) {
                    try {
                        DispatchServiceHelper.invokeBizService("scmc", "sm", "SalWbService", "wbSORevCfm", new Object[]{params});
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        }

    }

    /**
     * Contract-side counterpart of disposeArToSalOrder, used by writeBackSalOrderOrContract under
     * ARSELF. It either registers "wbSalContAr" on SalConmService under
     * ar_settle/ar_settle_wbconm, or calls the same operation directly in a requiresNew
     * transaction; params must not be null.
     */
    public static void disposeSaleCont(List<Map<String, Object>> params, boolean settle) {
        if (params.size() > 0) {
            IdempotentParamHelper.addIdempotentParam(params);
            if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
                logger.info("disposeSaleCont-consistency-true");
                // 加上分布式事务统一提交
                CommonParam param = new CommonParam();
                param.put("list", params);
                param.put("method", "wbSalContAr");
                List<Object> arApBillIds = params.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId"))
                        .distinct().collect(Collectors.toList());
                logger.info("disposeSaleCont-maybe-lock-billid: " + arApBillIds);
                ECServiceHelper.beginAndRegisterWithBusInfo("ar_settle", "ar_settle_wbconm", "scmc", "conm",
                        "SalConmService", param, "", arApBillIds);
            } else {
                try (TXHandle tx = TX.requiresNew("settleinvokeScmc")) {
                    try {
                        DispatchServiceHelper.invokeBizService("scmc", "conm", "SalConmService", "wbSalContAr", new Object[]{params});
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * 将结算记录分组回传
     * <p>
     * 若查询结果太大，单据数量太多，则分页回传，此处将其拆分为多笔回传
     *
     * @param rowList 结算记录
     * @return 按序号分组的结算记录
     */
    public static Map<Integer, List<Map<String, Object>>> groupListBySeq(List<Map<String, Object>> rowList) {
        // Keys start at 1 and rise by one per full batch, and input order is kept within and
        // across batches. Example: 2500 rows give {1: rows 1-1000, 2: 1001-2000, 3: 2001-2500},
        // while exactly 2000 rows give only keys 1 and 2. An empty list gives an empty map, and a
        // null list throws.
        Integer seq = 1;
        Map<Integer, List<Map<String, Object>>> groupMap = new HashMap<>(8);
        List<Map<String, Object>> groupList = new ArrayList<>(BATCH_SIZE);
        for (Map<String, Object> map : rowList) {
            groupList.add(map);
            if (groupList.size() == BATCH_SIZE) {
                // A copy is stored because groupList is cleared and reused; storing groupList
                // itself would leave every key pointing at the same list, which is emptied later.
                List<Map<String, Object>> newList = new ArrayList<>(BATCH_SIZE);
                newList.addAll(groupList);
                groupMap.put(seq, newList);
                groupList.clear();
                seq++;
            }
        }
        // Holds the final partial batch, sized exactly to its remaining rows.
        if (!groupList.isEmpty()) {
            List<Map<String, Object>> newList = new ArrayList<>(groupList.size());
            newList.addAll(groupList);
            groupMap.put(seq, newList);
        }
        return groupMap;
    }

    /**
     * 调用新回写接口，工厂模式选择对应的反写策略类
     *
     * @param voList       当前结算行数据
     * @param wbAfterBills 当前待反写的单据数据
     * @param scheme       反写策略数据
     * @param wbBeforeBills 反写前的单据数据
     */
    public static void newWriteBackPurAndCon(List<SettleRecordVO> voList, DynamicObject[] wbAfterBills, SettleSchemeVO scheme, DynamicObject[] wbBeforeBills) {
        // The scheme's own settle relation takes priority; only when it is empty does the first
        // record's getSettleRela decide, and in that case voList must be non-empty.
        String settleRelation = ObjectUtils.isEmpty(scheme.getSettleRelation()) ?
                voList.get(0).getSettleRela() : scheme.getSettleRelation();
        // A null invoker makes the whole call a no-op, and the scheme is then left unchanged.
        ICallOrderConInvoker callOrderConService = CallOrderConServiceFactory.getCallOrderConService(settleRelation);
        if (callOrderConService != null) {
            // The derived relation is written into the caller's scheme before the scheme is handed
            // over, so the strategy and later readers of scheme see the same value.
            if (ObjectUtils.isEmpty(scheme.getSettleRelation())) {
                scheme.setSettleRelation(settleRelation);
            }
            CallSCMCParam scmcParam = new CallSCMCParam();
            scmcParam.setScheme(scheme);
            // The first record's isMainVo is used as the flag for the whole list.
            scmcParam.setMain(voList.get(0).isMainVo());
            // initParam must run before invoke, which then receives the records together with the
            // after and before bill arrays.
            callOrderConService.initParam(scmcParam);
            callOrderConService.invoke(voList, wbAfterBills, wbBeforeBills);
        }
    }

}
