/*
 * One aging band of an aging report: its label and the first and last day of age it covers. A
 * null begin day means no lower bound and a null end day an open-ended last band (see
 * AcctageHelper.match). groupId names the aging-group base data the band was built from, if any.
 * Bands are kept per user as JSON, so the class is a plain bean.
 */
package kd.fi.arapcommon.report.acctage;

import java.io.Serializable;

public class AcctageGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    Integer beginDay;
    Integer endDay;
    private Long groupId;

    public AcctageGroup() {
    }

    public AcctageGroup(String name, Integer beginDay, Integer endDay) {
        this.name = name;
        this.beginDay = beginDay;
        this.endDay = endDay;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getBeginDay() {
        return beginDay;
    }

    public void setBeginDay(Integer beginDay) {
        this.beginDay = beginDay;
    }

    public Integer getEndDay() {
        return endDay;
    }

    public void setEndDay(Integer endDay) {
        this.endDay = endDay;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }
}
