/*
 * Example of the receivables app's part: the period-close check item that ClosePeriodCheckItemApi loads by name for
 * code AR010. The receivables app is not here; this example plays its check item with this module's own
 * in-transit invoice-application check.
 */
package kd.fi.ar.opplugin.checkitem;

import kd.fi.arapcommon.checkitem.SimOriginalBillOnPassageCheck;

public class ArJournalGenCheckPlugin extends SimOriginalBillOnPassageCheck {
}
