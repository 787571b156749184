/*
 * Base of the invoice-cloud actions. It gives them the shared logger; each action builds its own
 * request in execute and names itself in desc.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractAction implements IAction {

    protected static final Log logger = LogFactory.getLog(AbstractAction.class);
}
