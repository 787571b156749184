/* Stand-in for the ERP platform: the platform's own error codes. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("systemError", "%s");
    public static final ErrorCode metaNotFound = new ErrorCode("metaNotFound", "%s");
}
