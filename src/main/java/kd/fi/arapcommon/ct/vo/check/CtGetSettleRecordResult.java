/*
 * Rows returned by another tenant's auto-settle-record API, one map per settle record entry with
 * the record id, bill number, totals and the associated bill's number and amounts.
 */
package kd.fi.arapcommon.ct.vo.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 跨租户结算记录查询结果
 */
public class CtGetSettleRecordResult implements Serializable {

    private List<Map<String, Object>> rowsList = new ArrayList<>();

    public List<Map<String, Object>> getRowsList() {
        return rowsList;
    }

    public void setRowsList(List<Map<String, Object>> rowsList) {
        this.rowsList = rowsList;
    }
}
