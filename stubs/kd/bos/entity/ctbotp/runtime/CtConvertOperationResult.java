/* Stand-in for the ERP platform: the outcome of a cross-tenant push: success, message, and a reporter with the source
 * bills that failed (id -> message) and the error message. */
package kd.bos.entity.ctbotp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class CtConvertOperationResult {
    private boolean success;
    private String message;
    private final Reporter reporter = new Reporter();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public static class Reporter {
        private final Map<Long, String> failIds = new LinkedHashMap<>();
        private String errorMsg;

        public Map<Long, String> getFailIds() {
            return failIds;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }
}
