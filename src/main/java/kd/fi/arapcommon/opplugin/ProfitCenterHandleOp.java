/*
 * Adds the profit-center and counter-profit-center fields, plus planprofitcenter and
 * plancprofitcenter, to the fields loaded for the operation. The entry-level key names depend on
 * the bill entity the plugin is attached to.
 */
package kd.fi.arapcommon.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 利润中心初始化
 *
 */
public class ProfitCenterHandleOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ProfitCenterHandleOp.class);

    /**
     * 加载利润中心相关字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        logger.info("onPreparePropertys enter");
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(getEntryCProfitCenterKey(true));
        fieldKeys.add(getEntryCProfitCenterKey(false));
        fieldKeys.add("planprofitcenter");
        fieldKeys.add("plancprofitcenter");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    /**
     * Returns the entry-level key for profit center (true) or counter profit center (false).
     * ar_receivedbill and ap_paidbill use the e_ prefix, so true gives e_profitcenter. Other
     * bills, or a missing entity type, give profitcenter or cprofitcenter.
     */
    private String getEntryCProfitCenterKey(boolean isProfitCenter) {
        String billType = (billEntityType == null ? "" : billEntityType.getName());
        if ("ar_receivedbill".equals(billType) || "ap_paidbill".equals(billType)) {//收款单、付款单使用带e_前缀的字段
            return (isProfitCenter ? "e_profitcenter" : "e_cprofitcenter");
        } else {
            return (isProfitCenter ? "profitcenter" : "cprofitcenter");
        }
    }
}
