/*
 * Collects the outcome of one manual settle-record sync run. It holds a total count set up front,
 * one detail row per attempted record, success and fail counters kept by addDetail, and an
 * optional message. The service sets totalCount to the number of records passed in, before
 * filtering, and adds a detail only for records it tries to sync. So successCount plus failCount
 * can be smaller than totalCount. The two build methods turn the counts and failed details into
 * localized text.
 */
package kd.fi.arapcommon.ct.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 结算记录手工同步结果
 */
public class ManualSyncResult implements Serializable {

    private int totalCount;
    private int successCount;
    private int failCount;
    /**
     * Starts as an empty list so addDetail works without a prior setDetails call. setDetails swaps
     * in another list but does not recompute the counters.
     */
    private List<SyncDetailResult> details = new ArrayList<>();
    private String message;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public List<SyncDetailResult> getDetails() {
        return details;
    }

    public void setDetails(List<SyncDetailResult> details) {
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 添加一条明细结果，自动累加成功/失败计数
     */
    public void addDetail(SyncDetailResult detail) {
        this.details.add(detail);
        // Status is matched exactly against "success" and "fail". Any other value, including null,
        // is still stored but raises neither counter.
        if ("success".equals(detail.getStatus())) {
            this.successCount++;
        } else if ("fail".equals(detail.getStatus())) {
            this.failCount++;
        }
    }

    /**
     * 构建汇总提示信息
     */
    public String buildSummaryMessage() {
        String fmt = ResManager.loadKDString("共%1$d条，成功%2$d条，失败%3$d条。",
                "ManualSyncResult_1", "fi-arapcommon");
        // Placeholders are filled in order. For example, a total of 5, 2 successes and 1 failure
        // reports 5, 2 and 1, with no separate count for records skipped by filtering.
        return String.format(fmt, totalCount, successCount, failCount);
    }

    /**
     * 构建失败明细提示信息
     */
    public String buildFailMessage() {
        StringBuilder sb = new StringBuilder();
        String fmt = ResManager.loadKDString("结算序号%1$s 主方单据编号%2$s 失败原因：%3$s；",
                "ManualSyncResult_0", "fi-arapcommon");
        // Appends one formatted segment per failed detail, in insertion order. It returns an empty
        // string when no detail has status "fail".
        for (SyncDetailResult detail : details) {
            if ("fail".equals(detail.getStatus())) {
                sb.append(String.format(fmt,
                        detail.getSettleSeq(), detail.getBillNo(), detail.getFailReason()));
            }
        }
        return sb.toString();
    }
}
