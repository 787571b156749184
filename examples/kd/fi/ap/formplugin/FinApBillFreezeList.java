/*
 * Example of the payables app's part: the freeze and unfreeze handling of its payable list (ap_finapbill) over the
 * common AbstractBillFreezeList. The payables app is not here; this example names the list's toolbar items, the
 * bill's org, freeze-state and plan-entry fields and the app parameters that ask for a freeze reason, and has nothing
 * of its own to check or do around the update.
 */
package kd.fi.ap.formplugin;

import kd.fi.arapcommon.service.freeze.template.AbstractBillFreezeList;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

public class FinApBillFreezeList extends AbstractBillFreezeList {
    @Override
    protected String autoFreezeValidator(String key, FreezeVO freezeVO) {
        return null;
    }

    @Override
    protected String getBarFreezeEntity() {
        return "bar_freeze";
    }

    @Override
    protected String getBarUnFreezeEntity() {
        return "bar_unfreeze";
    }

    @Override
    protected String getBarSearchLogEntity() {
        return "bar_freezelog";
    }

    @Override
    protected String getOrgEntity() {
        return "org";
    }

    @Override
    protected String getFreezeStateEntity() {
        return "freezestate";
    }

    @Override
    protected String getEntryFreezeStateEntity() {
        return "e_freezestate";
    }

    @Override
    protected String getFreezeWhySysParamEntity() {
        return "ap_freezereason";
    }

    @Override
    protected String getUnFreezeWhySysParamEntity() {
        return "ap_unfreezereason";
    }

    @Override
    protected String getUnAuditAutoUnFreezeSysParamEntity() {
        return "ap_unauditunfreeze";
    }

    @Override
    protected String getEntryEntity() {
        return "planentity";
    }

    @Override
    protected void beginHandelDataTransaction(FreezeVO freezeVO) {
    }

    @Override
    protected void rollbackHandelData(FreezeVO freezeVO) {
    }
}
