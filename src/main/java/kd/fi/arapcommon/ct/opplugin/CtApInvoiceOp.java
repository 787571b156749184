/*
 * Base for invoice operation plugins, whose tenant split uses the "org" field.
 */
package kd.fi.arapcommon.ct.opplugin;

/**
 * 应付发票异构插件
 */

public abstract class CtApInvoiceOp extends CtArApOpPlugin  {

    @Override
    protected String getTenantSplitOrgField() {
        return "org";
    }
}
