/*
 * Business exception of the unsettle service, thrown with a message when a call's arguments are
 * missing.
 */
package kd.fi.arapcommon.exception;

import kd.bos.exception.KDBizException;

public class UnSettleServiceBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public UnSettleServiceBizException(String message) {
        super(message);
    }
}
