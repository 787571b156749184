/*
 * Collects the outcome of a carry-forward run. It holds per-bill failures keyed by bill number,
 * the bill numbers that succeeded, and a running failure count. It also holds failure messages
 * grouped by organisation name across several organisations. The static getTotalFailureDetails
 * flattens that grouped map into one text line per organisation for display.
 */
package kd.fi.arapcommon.nextperiod.vo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 结转下期执行结果
 */
public class NextPeriodResult {

    /**
     * 组织id
     */
    private long orgId;

    /**
     * 组织name
     */
    private String orgName;

    /**
     * 实体编码
     */
    private String entityNum;

    /**
     * 失败单据及原因
     */
    private Map<String, String> failureDetails = new HashMap<>(50);

    /**
     * 成功单据编号
     */
    private List<String> successBillNos = new ArrayList<>(50);

    /**
     * 结转下期失败数量
     */
    private int totalFailureCount = 0;

    /**
     * 结转下期失败明细（按组织名称分组）
     */
    private Map<String, List<String>> totalFailureDetails = new HashMap<>();

    public long getOrgId() {
        return orgId;
    }

    public NextPeriodResult setOrgId(long orgId) {
        this.orgId = orgId;
        return this;
    }

    public String getOrgName() {
        return orgName;
    }

    public NextPeriodResult setOrgName(String orgName) {
        this.orgName = orgName;
        return this;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public NextPeriodResult setEntityNum(String entityNum) {
        this.entityNum = entityNum;
        return this;
    }

    public Map<String, String> getFailureDetails() {
        return failureDetails;
    }

    /**
     * A second failure for the same bill number replaces the earlier reason, so each bill keeps
     * only its last message.
     */
    public void addFailureDetail(String billno, String failureDetail) {
        failureDetails.put(billno, failureDetail);
    }

    public List<String> getSuccessBillNos() {
        return successBillNos;
    }

    /**
     * Appends, so repeated calls build up the list; a null list throws from addAll.
     */
    public void addSuccessBillNos(List<String> billNos) {
        this.successBillNos.addAll(billNos);
    }

    /**
     * Adds to the running total rather than replacing it. Calls of 3 and then 2 leave a total of
     * 5.
     */
    public NextPeriodResult addTotalFailureCount(int failureCount) {
        this.totalFailureCount += failureCount;
        return this;
    }

    public void setTotalFailureDetails(String orgName, Collection<String> failureDetails) {
        // Despite its setter name, this overload appends: the first call for an organisation
        // creates its list, and later calls extend that same list.
        List<String> details = totalFailureDetails.computeIfAbsent(orgName, k -> new ArrayList<>());
        details.addAll(failureDetails);
    }

    public void setFailureDetails(Map<String, String> failureDetails) {
        // Keeps the given map itself, so later addFailureDetail calls write into the caller's map.
        this.failureDetails = failureDetails;
    }

    public void setSuccessBillNos(List<String> successBillNos) {
        this.successBillNos = successBillNos;
    }

    public int getTotalFailureCount() {
        return totalFailureCount;
    }

    public void setTotalFailureCount(int totalFailureCount) {
        this.totalFailureCount = totalFailureCount;
    }

    public Map<String, List<String>> getTotalFailureDetails() {
        return totalFailureDetails;
    }

    public void setTotalFailureDetails(Map<String, List<String>> totalFailureDetails) {
        this.totalFailureDetails = totalFailureDetails;
    }

    /**
     * 获取异常失败结果
     *
     * @return result
     */
    public static List<String> getTotalFailureDetails(Map<String, List<String>> totalFailureDetails) {
        // Organisations whose message list is empty produce no line, so the result can be shorter
        // than the map.
        List<String> details = new ArrayList<>(totalFailureDetails.size());
        String org = ResManager.loadKDString("组织：", "NextPeriodResult_0", "fi-arapcommon");
        for (Map.Entry<String, List<String>> entry : totalFailureDetails.entrySet()) {
            List<String> billErrMsgs = entry.getValue();
            if(billErrMsgs.size() > 0) {
                // Each line is the organisation name followed by the localised label, then the
                // messages joined with CRLF. An entry "OrgA" with messages ["m1","m2"] becomes
                // "OrgA" + label + "m1\r\nm2".
                details.add(entry.getKey() + org + String.join("\r\n", billErrMsgs));
            }
        }
        return details;
    }

}
