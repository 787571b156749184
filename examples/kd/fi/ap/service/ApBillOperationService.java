/* Example of what the payables app supplies: its background operation service, AbstractOperationService as it is. */
package kd.fi.ap.service;

import kd.fi.arapcommon.service.AbstractOperationService;

public class ApBillOperationService extends AbstractOperationService {
}
