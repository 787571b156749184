/*
 * Base of the validators that arap_execcontrol records name as their plugin in plugin control mode:
 * ExecCtrlHelper builds one instance per record and the operation adds it like any other validator.
 * Each subclass gives the control's check in validate.
 */
package kd.fi.arapcommon.excecontrol;

import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractExecControlValidator extends AbstractValidator {
}
