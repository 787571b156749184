/* Stand-in for the ERP platform: the payload a cross-tenant sync built, before it is sent; changes made to it are sent. */
package kd.bos.entity.ctbotp.plugin.convert.args;

import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;

public class CtAfterConvertEventArgs {
    private final CtExtendedDataEntitySet ctExtendedDataEntitySet;

    public CtAfterConvertEventArgs(CtExtendedDataEntitySet ctExtendedDataEntitySet) {
        this.ctExtendedDataEntitySet = ctExtendedDataEntitySet;
    }

    public CtExtendedDataEntitySet getCtExtendedDataEntitySet() {
        return ctExtendedDataEntitySet;
    }
}
