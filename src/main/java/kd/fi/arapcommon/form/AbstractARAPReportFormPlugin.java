/*
 * Base of the receivable and payable report form plugins. A report names the orgs its user may
 * query through getOrgIds, and the org lookup of the report's filter ("org") lists only those.
 */
package kd.fi.arapcommon.form;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public abstract class AbstractARAPReportFormPlugin extends AbstractReportFormPlugin {

    /**
     * 报表可查询的组织
     */
    protected abstract List<Long> getOrgIds();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(evt -> evt.addCustomQFilter(new QFilter("id", "in", getOrgIds())));
    }
}
