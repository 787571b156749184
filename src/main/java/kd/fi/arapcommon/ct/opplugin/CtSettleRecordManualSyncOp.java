/*
 * Manually syncs the selected settle records to their collaboration tenants as the operation's
 * transaction begins. It runs only in a collaboration group tenant that passes the gray-license
 * check. It hands every selected record, unfiltered and with the operation's entity name, to
 * CtSettleRecordManualSyncService and waits for it. It then turns the returned counts and details
 * into the operation result.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.ct.param.ManualSyncResult;
import kd.fi.arapcommon.ct.param.SyncDetailResult;
import kd.fi.arapcommon.ct.service.CtSettleRecordManualSyncService;

/**
 * 结算记录 手动同步集团结算记录到协同租户，同步执行并将失败明细写入操作结果
 */
public class CtSettleRecordManualSyncOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CtSettleRecordManualSyncOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Same field list as the audit sync plus "settleseq", so the service receives fully loaded
        // records.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("settletype");
        fieldKeys.add("autosettletype");
        fieldKeys.add("settlerelation");
        fieldKeys.add("settledate");
        fieldKeys.add("maincurrency");
        fieldKeys.add("currency");
        fieldKeys.add("org");

        fieldKeys.add("billentity");
        fieldKeys.add("mainbillid");
        fieldKeys.add("mainbillentryid");
        fieldKeys.add("totalsettleamt");
        fieldKeys.add("e_billentity");
        fieldKeys.add("settleamt");
        fieldKeys.add("billid");
        fieldKeys.add("billentryid");
        fieldKeys.add("iswrittenoff");

        fieldKeys.add("id");
        fieldKeys.add("entry");
        fieldKeys.add("entry.id");

        fieldKeys.add("billno");
        fieldKeys.add("e_corebillno");
        fieldKeys.add("settleentry");
        fieldKeys.add("entry.e_settleentry");
        fieldKeys.add("settleseq");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        if (!CtBotpHelper.isCt()) {
            return;
        }
        if (!CtBotpHelper.isGroupTenant()) {
            return;
        }
        if (!CtHelper.checkGrayLicense()) {
            return;
        }

        // 当前操作单据的实体标识
        String settlerecordEntity = billEntityType.getName();
        logger.info("CtSettleRecordManualSyncOp beginOperationTransaction, settlerecordEntity: " + settlerecordEntity
                + ", recordCount: " + entities.length);

        // Runs synchronously inside beginOperationTransaction; the counts it returns drive every
        // change to operationResult below.
        ManualSyncResult result = CtSettleRecordManualSyncService.getInstance().executeManualSync(settlerecordEntity, entities);

        logger.info("CtSettleRecordManualSyncOp result: totalCount=" + result.getTotalCount()
                + ", successCount=" + result.getSuccessCount() + ", failCount=" + result.getFailCount());

        // With no failures, operationResult is left untouched. For example, 3 records with 1
        // failure keep success, add one error line and set a summary message, while 3 failures out
        // of 3 also set success to false.
        if (result.getFailCount() > 0) {
            if (result.getSuccessCount() == 0) {
                this.operationResult.setSuccess(false);
            }
            for (SyncDetailResult detail : result.getDetails()) {
                // Only details whose status is exactly "fail" become error lines, formatted as
                // "billno: reason".
                if ("fail".equals(detail.getStatus())) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setErrorLevel(ErrorLevel.Error.toString());
                    errorInfo.setMessage(detail.getBillNo() + ": " + detail.getFailReason());
                    this.operationResult.addErrorInfo(errorInfo);
                }
            }
            if (result.getSuccessCount() > 0) {
                this.operationResult.setMessage(result.buildSummaryMessage());
            }
        }
    }

}
