/*
 * Example of the payables app's part: the form plug-in of its settle console (ap_settleconsole) over the common
 * SettleConsoleBasePlugin, naming the console's entity, the payable init entity and the payable settle records.
 */
package kd.fi.ap.formplugin;

import kd.fi.arapcommon.service.settleconsole.SettleConsoleBasePlugin;

public class ApSettleConsolePlugin extends SettleConsoleBasePlugin {
    @Override
    protected String getEntityName() {
        return "ap_settleconsole";
    }

    @Override
    protected String getInitEntityName() {
        return "ap_init";
    }

    @Override
    protected String getSettleRecordEntity() {
        return "ap_settlerecord";
    }
}
