/*
 * Base of the upgrade plugins. batchExecute records the task through UpgradeConfigHelper: it
 * writes (or, for a stored head, marks running) the head, splits the data dates into entries of
 * intervalDays each, and runs upgrade on each entry between the two entry updates, an exception
 * failing only that entry; then the head status follows from the entries. The counting hooks
 * (date field, filters, entry table, new version) tell UpgradeConfigHelper how to count the data;
 * a subclass gives upgrade, the work on one stretch of dates.
 */
package kd.fi.arapcommon.service.upgrade;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.UpgradeExecuteStatusEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.UpgradeConfigHelper;
import kd.fi.arapcommon.vo.UpgradeConfigEntryVO;
import kd.fi.arapcommon.vo.UpgradeConfigVO;

public abstract class AbstractUpgradeHandle implements IUpgradeHandle {

    /** Upgrades the data of bizObj dated from the entry's start to its end date. */
    protected abstract void upgrade(UpgradeConfigVO configVO, UpgradeConfigEntryVO entryVO);

    /** Counted with SQL on the table (true) or through the ORM on bizdate (false). */
    public boolean isNewVersion() {
        return false;
    }

    public String getDateFieldName() {
        return "fbizdate";
    }

    /** Entry table whose rows are counted instead of heads, for the SQL count. */
    public String getUpgradeEntryName() {
        return null;
    }

    /** Further SQL condition for the SQL count. */
    public String getQueryFilter() {
        return null;
    }

    /** Further filter for the ORM count. */
    public QFilter getQFilter() {
        return null;
    }

    @Override
    public void batchExecute(UpgradeConfigVO configVO) {
        // A head already stored (a background run after only the task was written) is marked
        // running instead of written again.
        if (configVO.getBillId() != 0L) {
            configVO.setCreateUpgradeTask(false);
        }
        UpgradeConfigHelper.updateUpgradeTask(configVO);
        List<UpgradeConfigEntryVO> entries = splitEntries(configVO);
        UpgradeConfigHelper.createUpgradeTaskEntry(entries);
        for (UpgradeConfigEntryVO entryVO : entries) {
            entryVO.setExecuteStatus(UpgradeExecuteStatusEnum.DOING.getValue());
            UpgradeConfigHelper.updateUpgradeTaskEntry(entryVO);
            try {
                upgrade(configVO, entryVO);
                entryVO.setExecuteStatus(UpgradeExecuteStatusEnum.DONE.getValue());
                entryVO.setExceptionInfo(" ");
                entryVO.setExceptionInfoTag(" ");
            } catch (RuntimeException e) {
                entryVO.setExecuteStatus(UpgradeExecuteStatusEnum.FAILED.getValue());
                String message = String.valueOf(e.getMessage());
                entryVO.setExceptionInfo(message.length() > 255 ? message.substring(0, 255) : message);
                entryVO.setExceptionInfoTag(ArApHelper.getStackTraceMessage(e));
            }
            UpgradeConfigHelper.updateUpgradeTaskEntryAfterExecute(entryVO);
        }
        // The head is stored by now (the helper skips the head update of a task still to create).
        configVO.setCreateUpgradeTask(false);
        UpgradeConfigHelper.updateUpgradeTaskHeadAfterExecute(configVO);
    }

    /** From the start date, one entry per intervalDays days up to the end date (the last may be shorter). */
    private List<UpgradeConfigEntryVO> splitEntries(UpgradeConfigVO configVO) {
        List<UpgradeConfigEntryVO> entries = new ArrayList<>();
        Date end = configVO.getDataEndTime();
        Date start = configVO.getDataStartDate() == null ? end : configVO.getDataStartDate();
        int days = Math.max(configVO.getIntervalDays(), 1);
        int seq = 1;
        while (end != null && !start.after(end)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(start);
            cal.add(Calendar.DAY_OF_MONTH, days);
            Date next = cal.getTime();
            UpgradeConfigEntryVO entryVO = new UpgradeConfigEntryVO();
            entryVO.setBillId(configVO.getBillId());
            entryVO.setSeq(seq);
            entryVO.setDataStartDate(start);
            entryVO.setDataEndTime(next.after(end) ? end : new Date(next.getTime() - 1));
            entryVO.setFirst(configVO.isFirst() && seq == 1);
            entryVO.setCreateUpgradeTask(configVO.isCreateUpgradeTask());
            entries.add(entryVO);
            start = next;
            seq++;
        }
        return entries;
    }
}
