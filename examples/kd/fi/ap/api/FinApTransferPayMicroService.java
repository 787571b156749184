/*
 * Example of the payables app's part: the transfer-payment micro service of payable finance bills (ap_finapbill, its
 * detail and plan rows), to suppliers, pushing through the payables app's "finaptransfer" push service.
 */
package kd.fi.ap.api;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.api.transfer.AbstractTransferPayMicroService;

public class FinApTransferPayMicroService extends AbstractTransferPayMicroService {
    private static final Log LOG = LogFactory.getLog(FinApTransferPayMicroService.class);

    @Override
    protected String getEntity() {
        return "ap_finapbill";
    }

    @Override
    protected String getEntryEntity() {
        return "detailentry";
    }

    @Override
    protected String getSupplierEntity() {
        return "bd_supplier";
    }

    @Override
    protected String getServiceName() {
        return "finaptransfer";
    }

    @Override
    protected Log getLogger() {
        return LOG;
    }

    @Override
    protected String getPlanEntity() {
        return "planentity";
    }

    @Override
    protected String getPlanPayRateField() {
        return "p_payrate";
    }

    @Override
    protected boolean isAr() {
        return false;
    }

    @Override
    protected String getEntryPriceTaxTotalField() {
        return "e_pricetaxtotal";
    }

    @Override
    protected String getEntryTaxRateField() {
        return "taxrate";
    }

    @Override
    protected String getDefaultTransferType() {
        return "transfer";
    }
}
