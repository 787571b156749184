/*
 * Thrown by a manual settlement bill provider when it cannot query the bills of its side (no
 * settlement org, or an entity it does not serve); the manual settle form shows the message as a
 * tip and leaves the grid empty.
 */
package kd.fi.arapcommon.exception;

import kd.bos.exception.KDBizException;

public class ManaulSettleQueryException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public ManaulSettleQueryException(String message) {
        super(message);
    }
}
