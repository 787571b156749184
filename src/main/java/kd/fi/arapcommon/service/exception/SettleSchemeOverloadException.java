/*
 * Unchecked exception that carries a message and, optionally, a cause, used to report
 * settlement-scheme overload.
 */
package kd.fi.arapcommon.service.exception;

/**
 * 描述: 结算方案负载过高异常
 */
public class SettleSchemeOverloadException extends RuntimeException {

    public SettleSchemeOverloadException(String message) {
        super(message);
    }

    public SettleSchemeOverloadException(String message ,Throwable e) {
        super(message ,e);
    }
}
