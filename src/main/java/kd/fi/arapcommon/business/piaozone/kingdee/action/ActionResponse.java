/*
 * The invoice cloud's reply to an action, read from its JSON text: errcode "0000" means the call
 * succeeded, any other code (or none) a failure that description explains; data holds whatever
 * the call returns.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

public class ActionResponse {

    public static final String SUCCESS_CODE = "0000";

    private String errcode;
    private String description;
    private Object data;

    public boolean success() {
        return SUCCESS_CODE.equals(errcode);
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
