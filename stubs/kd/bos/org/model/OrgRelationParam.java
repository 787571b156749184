/* Stand-in for the ERP platform: which business relation of an org to follow: the org, the relation type number and
 * the view types from, to and along which it runs. */
package kd.bos.org.model;

public class OrgRelationParam {
    private long orgId;
    private String number;
    private String fromViewType;
    private String toViewType;
    private String directViewType;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }

    @Override
    public String toString() {
        return "OrgRelationParam{org=" + orgId + ", number=" + number + ", from=" + fromViewType + ", to=" + toViewType
            + ", direct=" + directViewType + "}";
    }
}
