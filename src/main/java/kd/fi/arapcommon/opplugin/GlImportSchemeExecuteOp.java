/*
 * Runs general-ledger import schemes. For each scheme it deletes the initial bills created earlier
 * for the scheme's accounts and generates new bills from each remaining entry through
 * GlImportService. It also links every created bill in ar_glimportbill and records counts, errors
 * and completion in an import log. GlImportValidator runs first, and beginOperationTransaction
 * then handles the schemes one by one inside the transaction. The fields totalCount and
 * successCount are raised by buildErrorInfo and buildResultInfo and read by
 * buildOperationResultInfo, so they accumulate over every scheme one plugin instance handles.
 */
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.init.GlImportLogService;
import kd.fi.arapcommon.init.GlImportService;
import kd.fi.arapcommon.validator.GlImportValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入方案-执行操作
 */
public class GlImportSchemeExecuteOp extends AbstractOperationServicePlugIn {

    /**
     * Both values are taken once, when the plugin is created, so every link row built in the run
     * has the same creator and the same createtime.
     */
    private final long userId = RequestContext.get().getCurrUserId();
    private final Date currentDate = new Date();
    /**
     * Failed accounts and each entry's subtotal both add to totalCount; only successPks add to
     * successCount.
     */
    private int totalCount = 0;
    private int successCount = 0;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new GlImportValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Clearing the success ids means no scheme pk is reported as succeeded. The outcome is
        // carried by the message and the error list instead, and automatic display of the message
        // is turned off.
        operationResult.getSuccessPkIds().clear();
        operationResult.setShowMessage(false);

        for (DynamicObject scheme : e.getDataEntities()) {
            this.executeImpt(scheme);
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();

        list.add("appid");
        list.add("org");
        list.add("useorg");
        list.add("e_account");
        list.add("e_balancetype");
        list.add("e_asstactitem");
        list.add("e_entityobject");
        list.add("e_balancedc");
        list.add("e_billtype");
        list.add("e_biztype");
        list.add("e_asstacttype");
        list.add("e_paymenttype");
        list.add("e_rectype");
        list.add("e_arpayproperty");
        list.add("e_appayproperty");
        list.add("e_linetype");
        list.add("e_material");
        list.add("e_expenseitem");
        list.add("e_balancemappingfield");
        list.add("entry.seq");

        // Adds six numbered sets of fields, e_asstactitem1 through e_mappingfieldname6.
        for (int i = 1; i <= 6; i++) {
            list.add("e_asstactitem" + i);
            list.add("e_mappingfield" + i);
            list.add("e_mappingfieldname" + i);
        }
    }

    private void executeImpt(DynamicObject scheme) {
        String appId = scheme.getString("appid");
        DynamicObject useOrg = scheme.getDynamicObject("useorg");
        // The service is in receivable mode when appId contains "ar" ("ar" gives true, "ap" or
        // null give false). It is bound to the scheme's use organization, so useorg must be set.
        GlImportService imptService = new GlImportService(StringUtils.contains(appId, "ar"), (Long) useOrg.getPkValue());

        // 生成导入日志
        DynamicObject importLog = GlImportLogService.newImportLog(scheme, userId);
        int errorStart = operationResult.getAllErrorInfo().size();
        try {
            //1 删除之前的单据
            DynamicObjectCollection entries = scheme.getDynamicObjectCollection("entry");
            // Accounts shared by several entries are deleted only once, because the ids are
            // gathered into a set.
            Set<Long> accountPks = entries.stream().map(entry -> entry.getLong("e_account.id")).collect(Collectors.toSet());
            // errAcctMap maps each account id whose old bills could not be deleted to its error
            // messages.
            Map<Long, List<String>> errAcctMap = imptService.deleteInitBill(accountPks);
            this.buildErrorInfo(errAcctMap, entries);

            //2 根据科目取出实体行
            Set<DynamicObject> imptEntries = entries.stream().filter(entry -> !errAcctMap.containsKey(entry.getLong("e_account.id")))
                    .collect(Collectors.toSet());

            List<DynamicObject> glImports = new ArrayList<>(0);
            //3 生成单据并保存
            for (DynamicObject entry : imptEntries) {
                // The result map must hold subtotal, successPks, message and success, because
                // buildResultInfo and the next lines cast them without null checks.
                Map<String, Object> resultMap = imptService.execute(entry);
                this.buildResultInfo(resultMap, entry);

                @SuppressWarnings("unchecked") List<Long> successPks = (List<Long>) resultMap.get("successPks");
                // Only entries that created bills yield link rows: 4 created bills give 4
                // ar_glimportbill rows for this entry's account and entity key.
                if (!successPks.isEmpty()) {
                    //总账导入单据
                    String entityKey = entry.getString("e_entityobject");
                    glImports.addAll(this.buildGlImportBill(appId, useOrg, entry.getDynamicObject("e_account"), entityKey, successPks, scheme.getPkValue()));
                }
            }

            //4 统计每种业务单据实体的导入数量到日志表
            if (!glImports.isEmpty()){
                // Counts link rows per entity key (rows for A, A, B give A=2, B=1) and writes each
                // count to the log before all rows are saved in one call.
                Map<String, Long> entityMap = glImports.stream().collect(
                        Collectors.groupingBy(glImport -> glImport.getString("entitykey"), Collectors.counting()));
                for (Map.Entry<String, Long> entry : entityMap.entrySet()) {
                    GlImportLogService.updateSuccDataCount(importLog, entry.getKey(), entry.getValue().intValue());
                }
                SaveServiceHelper.save(glImports.toArray(new DynamicObject[0]));
            }


            //5 返回结果
            this.buildOperationResultInfo();
            StringBuilder errorMessage = new StringBuilder();
            List<OperateErrorInfo> errorInfos = operationResult.getAllErrorInfo();
            // Every error message this scheme added to the operation result, from both accounts
            // and entries, is concatenated without a separator into the log.
            errorInfos.subList(errorStart, errorInfos.size()).forEach(errorInfo -> errorMessage.append(errorInfo.getMessage()));
            GlImportLogService.updateErrorInfo(importLog, errorMessage.toString());
        } catch (Exception e) {
            // The stack trace is stored in the log and the exception is rethrown so the operation
            // still fails; the finally block marks the log complete on both paths.
            String message = ArApHelper.getStackTraceMessage(e);
            GlImportLogService.updateErrorInfo(importLog, message);
            throw e;
        } finally {
            //更新进度为 结束
            GlImportLogService.updateProgressComplete(importLog);
        }
    }

    private void buildOperationResultInfo() {
        // A totalCount of 10 and a successCount of 7 give a message with 10, 7 and 3.
        operationResult.setMessage(String.format(ResManager.loadKDString("数据导入共%1$s张，成功%2$s张，失败%3$s张。",
                "GlImportSchemeExecuteOp_1", "fi-arapcommon"), totalCount, successCount, totalCount - successCount));

        //未找到业务数据的方案进行反馈
        if (totalCount == 0 && operationResult.getAllErrorInfo().size() == 0) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            String message = ResManager.loadKDString("方案所选的科目余额不满足方案条件。",
                    "GlImportSchemeExecuteOp_2", "fi-arapcommon");
            errorInfo.setMessage(message);
            errorInfo.setLevel(ErrorLevel.Error);
            operationResult.addErrorInfo(errorInfo);
        }

        // Any shortfall marks the whole operation as failed, even when some bills were created.
        if (totalCount != successCount) {
            operationResult.setSuccess(false);
        }
    }

    /**
     * Each message for an account becomes its own error carrying the account pk and number, and
     * each adds one failed item to totalCount. Accounts absent from errAcctMap add nothing.
     */
    private void buildErrorInfo(Map<Long, List<String>> errAcctMap, DynamicObjectCollection enties) {
        Set<DynamicObject> accounts = enties.stream().map(entry -> entry.getDynamicObject("e_account")).collect(Collectors.toSet());
        for (DynamicObject account : accounts) {
            Long accountPk = (Long) account.getPkValue();
            List<String> msgList = errAcctMap.get(accountPk);
            if (msgList != null) {
                for (String msg : msgList) {
                    String message = String.format(ResManager.loadKDString("科目编码%1$s：%2$s",
                            "GlImportSchemeExecuteOp_0", "fi-arapcommon"), account.getString("number"), msg);
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setPkValue(accountPk);
                    errorInfo.setMessage(message);
                    errorInfo.setLevel(ErrorLevel.Error);
                    operationResult.addErrorInfo(errorInfo);
                }
                totalCount += msgList.size();
            }
        }
    }

    private void buildResultInfo(Map<String, Object> resultMap, DynamicObject entry) {
        // subtotal counts toward the total whether or not the entry succeeded, and a failed entry
        // adds one error, not one per failed bill.
        int subtotal = (Integer) resultMap.get("subtotal");
        @SuppressWarnings("unchecked")
        List<Long> successPks = (List<Long>) resultMap.get("successPks");
        String message = (String) resultMap.get("message");
        boolean isSuccess = (Boolean) resultMap.get("success");

        totalCount += subtotal;
        successCount += successPks.size();

        if (!isSuccess) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setPkValue(entry.getPkValue());
            errorInfo.setMessage(message);
            errorInfo.setLevel(ErrorLevel.Error);
            operationResult.addErrorInfo(errorInfo);
        }
    }

    /**
     * Builds unsaved link rows, one per created bill id, that tie the bill to the app, the
     * scheme's use organization, the scheme, the account and the entity key; the caller saves
     * them.
     */
    private List<DynamicObject> buildGlImportBill(String appId, DynamicObject org, DynamicObject account,
                                                  String entityKey, List<Long> billPks, Object schemeid) {
        List<DynamicObject> glImports = new ArrayList<>(billPks.size());
        MainEntityType dt = EntityMetadataCache.getDataEntityType("ar_glimportbill");

        for (Long billPk : billPks) {
            DynamicObject glImport = new DynamicObject(dt);
            glImport.set("appid", appId);
            glImport.set("org", org);
            glImport.set("schemeid", schemeid);
            glImport.set("account", account);
            glImport.set("entitykey", entityKey);
            glImport.set("billid", billPk);
            glImport.set("creator", this.userId);
            glImport.set("createtime", this.currentDate);
            glImports.add(glImport);
        }
        return glImports;
    }
}
