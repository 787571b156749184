/*
 * The cover of a create request: the bill's image number (sent under both cover-number names),
 * and when a print template is set up, the printed cover as Base64 text with its cover type.
 */
package kd.fi.arapcommon.business.piaozone.info.billcreate;

public class XHBillCreateCoverDataInfo {

    private String coverNo;
    private String coveNo;
    private String base64;
    private String coveType;

    public String getCoverNo() {
        return coverNo;
    }

    public void setCoverNo(String coverNo) {
        this.coverNo = coverNo;
    }

    public String getCoveNo() {
        return coveNo;
    }

    public void setCoveNo(String coveNo) {
        this.coveNo = coveNo;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getCoveType() {
        return coveType;
    }

    public void setCoveType(String coveType) {
        this.coveType = coveType;
    }
}
