/* Stand-in for the ERP platform: the answer of a licence check. */
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {
    private final Boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    /** The form shown instead of a refused one: none in the stand-in. */
    public FormShowParameter getCancelFormShowParameter() {
        return null;
    }
}
