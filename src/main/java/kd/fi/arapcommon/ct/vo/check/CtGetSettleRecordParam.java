/*
 * Query sent to another tenant's auto-settle-record API: the settle record entity, the main bill
 * numbers to look for and the settle date range as yyyy-MM-dd text. It travels as a JSON string,
 * so every field has a getter and a setter.
 */
package kd.fi.arapcommon.ct.vo.check;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 跨租户结算记录查询参数
 */
public class CtGetSettleRecordParam implements Serializable {

    private String entityName;
    private Set<String> mainBillNo = new HashSet<>();
    private String beginDate;
    private String endDate;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Set<String> getMainBillNo() {
        return mainBillNo;
    }

    public void setMainBillNo(Set<String> mainBillNo) {
        this.mainBillNo = mainBillNo;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
