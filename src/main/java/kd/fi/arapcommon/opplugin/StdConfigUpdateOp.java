/*
 * Handles operations on rule parameter records, each identified by its key field. A validator
 * rejects any record whose key is isNewCustomerUseNewSettle. When the operation ends, the cached
 * entry for each record's key is removed under the ap_stdconfig region. This happens both inside
 * the transaction and after it. When isConsolidatedInvoice is set to "true", the invoice service
 * is notified, and if that call fails the operation fails.
 */
package kd.fi.arapcommon.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 规则参数修改操作插件
 */
public class StdConfigUpdateOp extends AbstractOperationServicePlugIn {

    /**
     * This is the cache region under which each parameter's key is removed from ConfigCache.
     */
    private static final String REGION = "ap_stdconfig";
    private static final Log logger = LogFactory.getLog(StdConfigUpdateOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // The key field is needed both by the validator and by removeCache.
        fields.add("key");
        fields.add("value");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    String key = dataEntity.getDataEntity().getString("key");
                    if ("isNewCustomerUseNewSettle".equals(key)) {
                        // Any record carrying this key gets an error, whatever its other field
                        // values, so the operation is blocked for it.
                        addErrorMessage(dataEntity, "isNewCustomerUseNewSettle param not allow delete");
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The cache is cleared here and again in afterExecuteOperationTransaction, so each key is
        // removed twice per operation.
        removeCache(dataEntities);

        // 开启合并开票参数时通知发票云升级，失败则不允许开启
        for (DynamicObject config : dataEntities) {
            // Only the exact string "true" in value triggers the notification; any other value,
            // including null, skips it.
            if ("isConsolidatedInvoice".equals(config.getString("key")) &&
                    "true".equals(config.getString("value"))) {
                logger.info("StdConfigUpdateOp invoke FpzsService ");
                try {
                    //调用fpzs服务
                    Map<String, Object> param = new HashMap<>();
                    param.put("messageType", "apUpdateNotify");
                    DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "apUpdateNotify", new Object[]{param});
                } catch (Exception ex) {
                    logger.info(ex.getMessage());
                    logger.info("StdConfigUpdateOp invoke FpzsService err , stack is : {}", ArApHelper.getStackTraceMessage(ex));
                    // Throwing here fails the operation when the notification fails, so the
                    // parameter cannot be switched on without it.
                    throw new KDBizException(ResManager.loadKDString("调用发票云升级接口失败，不能开启此参数。", "StdConfig_0", "fi-arapcommon", new Object[0]));
                }
            }
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        removeCache(dataEntities);
    }

    private void removeCache(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // A blank or null key is turned into "", so ConfigCache.remove always receives a
            // non-null key.
            String key = StringUtils.defaultIfBlank(dataEntity.getString("key"), "");
            ConfigCache.remove(REGION, key);
        }
    }


}
