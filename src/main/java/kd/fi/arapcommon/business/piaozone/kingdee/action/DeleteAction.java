/*
 * Base of the actions that remove a bill's record from the invoice cloud. DeleteActionXh writes
 * its log under this name.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

public abstract class DeleteAction extends AbstractAction {
}
