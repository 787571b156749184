/*
 * One attachment of a create request: where the cloud can fetch it, its name and its original
 * file name.
 */
package kd.fi.arapcommon.business.piaozone.info.billcreate;

public class XHBillCreateAttachDataInfo {

    private String attachUrl;
    private String attachName;
    private String originalFileName;

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }
}
