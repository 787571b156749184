/*
 * The query of an aging report as AcctageHelper reads it: the source bill entity, the orgs, the
 * query date, the counterparty type with the chosen counterparties and the currencies. Empty
 * lists mean no restriction on that field.
 */
package kd.fi.arapcommon.report.acctage;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AcctageRptParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String entity;
    private List<Object> orgIds;
    private Date queryDate;
    private String asstactType;
    private List<Object> asstactPks;
    private List<Object> currencyIds;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public List<Object> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Object> orgIds) {
        this.orgIds = orgIds;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public List<Object> getAsstactPks() {
        return asstactPks;
    }

    public void setAsstactPks(List<Object> asstactPks) {
        this.asstactPks = asstactPks;
    }

    public List<Object> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Object> currencyIds) {
        this.currencyIds = currencyIds;
    }
}
