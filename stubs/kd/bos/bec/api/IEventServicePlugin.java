/* Stand-in for the ERP platform: a business-event handler; the platform hands it each event it subscribes to. */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent e);
}
