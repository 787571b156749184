/*
 * Thrown by the check helpers when a bill's amounts disagree after a write-back: settled, locked,
 * invoiced or related amounts that leave their base amount's direction, exceed it, or do not add
 * up. It is a business error, so the platform shows its message to the user and the operation
 * fails.
 */
package kd.fi.arapcommon.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 金额校验异常
 */
public class AmountCheckExecption extends KDBizException {

    private static final long serialVersionUID = 1L;

    public AmountCheckExecption(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
