/*
 * The parameter of the second aging report that its data transforms read from the report
 * context: the aging bands to spread balances over and the query date the age is counted to.
 */
package kd.fi.arapcommon.report.acctagev2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.fi.arapcommon.report.acctage.AcctageGroup;

public class AcctageParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<AcctageGroup> groups = new ArrayList<>();
    private Date queryDate;

    public List<AcctageGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<AcctageGroup> groups) {
        this.groups = groups;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }
}
